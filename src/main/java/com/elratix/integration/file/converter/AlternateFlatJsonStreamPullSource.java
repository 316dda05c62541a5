package com.elratix.integration.file.converter;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventStreamPullSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonFactory;

/**
 * This decoder reads a JSON file into the internal data container.
 *
 * NB: This implementation can potentially handle very large input files, as it only reads one
 * data set at a time.
 *
 */
public class AlternateFlatJsonStreamPullSource implements DataEventStreamPullSource {

    JsonFactory jsonFactory = new JsonFactory();
    JsonParser jsonParser;
    private static final Logger logger = LogManager.getLogger(AlternateFlatJsonStreamPullSource.class);
    private final static String JSON_OPEN_RECORD = "{";
    private final static String JSON_CLOSE_RECORD = "}";

    // In some circumstances we can strip invalid text from the input stream
    private long maxConsecutiveIllegalFieldsToSkip = 3;

    /** How many fields of invalid text we're allowed to strip before bailing */
    public long getMaxConsecutiveIllegalFieldsToSkip() {
        return maxConsecutiveIllegalFieldsToSkip;
    }

    /** Setter to allow spring to set the field from configuration */
    public void setTreatValueExpressionAsNull(String treatValueExpressionAsNull) {
        this.treatValueExpressionAsNull = treatValueExpressionAsNull;
    }

    /** Regex for values that are to be treated as null. */
    private String treatValueExpressionAsNull = null;

    /** the JSON parser input */
    private JsonReader reader;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataSource(InputStreamReader dataSource) {
        // Consumes the opening brace of the top-level object. On failure reader becomes null, and
        // the next getNextData throws IOException.
        reader = new JsonReader(dataSource);
        try {
            reader.beginObject();
        } catch (IOException e) {
            logger.error("Cannot read data from input ", e);
            reader = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getNextData(DataEvent dataContainer) throws Exception {

        // Also reached after the stream has ended, because the end of input nulls reader.
        if (reader == null) {
            throw new IOException("No valid stream available - please check the log");
        }

        // At the end of the object the closing brace is consumed, the reader closed and false
        // returned.
        if (! reader.hasNext()) {
            reader.endObject();
            reader.close();
            reader=null;
            return false;
        }

        boolean recordComplete = false;
        // The opening brace of the top-level object was already consumed in setDataSource.
        boolean recordStarted = true;

        Map outputMap = dataContainer.getData();

        while (reader.hasNext() && ! recordComplete) {
            String name = reader.nextName();

            if (name.equals(JSON_CLOSE_RECORD)) {
                // end object reached
                recordComplete = true;
            } else if (name.equals(JSON_OPEN_RECORD)) {
                // start object reached
                recordStarted=true;
            } else {
                if (recordStarted) {
                    // Keys are upper-cased, e.g. "id" becomes "ID". Values are read as strings.
                    outputMap.put(name.toUpperCase(), reader.nextString());
                } else {
                    // ignore any trash before the start tag
                    logger.warn("Ignoring unexpected input data " + name);
                    // The value of an ignored name is skipped too, so parsing stays aligned on the
                    // next name.
                    reader.skipValue();
                }
            }
        }

        // The members read so far are delivered; the next call ends the stream.
        return true;
    }
}
