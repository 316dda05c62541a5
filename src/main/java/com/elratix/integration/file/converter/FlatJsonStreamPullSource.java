package com.elratix.integration.file.converter;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.HeaderFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>This decoder reads a JSON file into the internal data container.</p>
 *
 * <p>
 * NB: This implementation can potentially handle very large input files, as it only reads one
 * data set at a time.
 * </p>
 */
public class FlatJsonStreamPullSource implements DataEventStreamPullSource {

    JsonFactory jsonFactory = new JsonFactory();
    JsonParser jsonParser;
    private static final Logger logger = LogManager.getLogger(FlatJsonStreamPullSource.class);
    private final static String JSON_OPEN_RECORD = "{";
    private final static String JSON_CLOSE_RECORD = "}";

    /** Automatically add fields with the following names to the header. */
    private Set<String> headerFields = new HashSet<>();

    /** A list of field names - fields with these (upper case) names get put into the header map, rather than data map. */
    public synchronized void setHeaderFields(List<String> headerFields) {
        // Adds to the existing set rather than replacing it. Names are compared with upper-cased
        // field names, so entries must be upper case to match.
        for (String value : headerFields) {
            this.headerFields.add(value);
        }
    }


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

    /**
     * Setting this expression will force values to null if they match the regex expression.
     * e.g. if we knew that 0000-00-00 would be a bad date just patted our way, we would define it here
     * and then when identified we would turn it into a null date to push in the database.
     */
    private String treatValueExpressionAsNull = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDataSource(InputStreamReader dataSource) {
        try {
            jsonParser = jsonFactory.createJsonParser(new BufferedReader(dataSource));
        } catch (IOException e) {
            logger.error("Cannot read data from input ", e);
            jsonParser = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getNextData(DataEvent dataContainer) throws Exception {

        if (jsonParser == null) {
            throw new IOException("No valid stream available - please check the log");
        }

        boolean recordComplete = false;
        boolean recordStarted = false;
        boolean streamComplete = false;

        Map outputMap = dataContainer.getData();

        StringBuffer rawData = new StringBuffer(1024);
        // find the character offset for the start of the object
        long startLine = -1;
        JsonToken token = null;
        // With the default of 3, at most three nextToken calls are tried. Each JsonParseException
        // uses one attempt and logs the offending text.
        long attemptsLeft = maxConsecutiveIllegalFieldsToSkip;
        boolean ignoreExtraCharacters = true;
        while (ignoreExtraCharacters && attemptsLeft > 0) {
            try {
                attemptsLeft--;
                token = jsonParser.nextToken();
                ignoreExtraCharacters = false;
            } catch (JsonParseException ex) {
                logger.warn("Ignoring data "+jsonParser.getText());
            }
        }
        if (ignoreExtraCharacters) {
            logger.error("Aborting document at line "+jsonParser.getCurrentLocation().getLineNr()+" after reading "+jsonParser.getParsingContext().getCurrentIndex()+" illegal items");
            // Closing nulls jsonParser, so any later call throws IOException. The event is not
            // delivered.
            closeStream();
            return false;

        }
        boolean needsComma = false;
        while (! recordComplete && ! streamComplete) {

            // Before a record starts, end of input (null) or a stray END_OBJECT ends the stream.
            if (!recordStarted && (token == JsonToken.END_OBJECT || token == null)) {
                // this is the terminator on the stream
                logger.debug("Stream complete");
                streamComplete = true;
            } else if (token == JsonToken.END_OBJECT) {
                // end object reached
                logger.debug("Object End -----");
                recordComplete = true;
            } else  if (token == JsonToken.START_OBJECT) {
                // start object reached
                startLine = jsonParser.getCurrentLocation().getCharOffset();
                logger.debug("Object Start ----- at line "+startLine);
                recordStarted=true;
                token = jsonParser.nextToken();

            } else {
                if (recordStarted) {
                    String name = jsonParser.getCurrentName();
                    // Moves from the field name to its value token, whose text getText then
                    // returns.
                    jsonParser.nextToken();

                    // rawData rebuilds the record without outer braces. For example,
                    // {"id":7,"n":"x"} gives "id":"7","n":"x". Names are not escaped; values are
                    // escaped with escapeJava.
                    if(needsComma) {
                        rawData.append(",");
                    } else {
                        needsComma = true;
                    }
                    rawData.append("\"");
                    rawData.append(name);
                    rawData.append("\":");
                    String value = jsonParser.getText();

                    // Compare the entire value against the expression
                    if (treatValueExpressionAsNull==null || ! (treatValueExpressionAsNull==null || value.matches(treatValueExpressionAsNull))) {
                        // rewrite the field name in upper case
                        String upperName = name.toUpperCase();
                        if (headerFields.contains(upperName)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding header field "+upperName+" value '"+value+"'");
                            }
                            try {
                                // valueOf throws IllegalArgumentException for names that are not
                                // HeaderFields constants. Such fields fall back to the data map.
                                dataContainer.setHeaderField(HeaderFields.valueOf(upperName), value);
                            } catch (IllegalArgumentException iae) {
                                logger.error("We were asked to set a header field "+upperName+" but no such header field exists - setting as a data field ");
                                outputMap.put(upperName, value);
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding field "+name.toUpperCase()+" value '"+value+"'");
                            }
                            outputMap.put(upperName, value);
                        }
                    } else {
                        // Values matching the whole regex go into neither map, but they still
                        // appear in rawData.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Ignoring field "+name+" with string value '"+value+"' because it matches the regex '"+treatValueExpressionAsNull+"'");
                        }
                    }
                    // Advances to the next field name or to the record's END_OBJECT.
                    token = jsonParser.nextToken();
                    // Append the quoted and escaped value.
                    rawData.append("\"");
                    rawData.append(StringEscapeUtils.escapeJava(value));
                    rawData.append("\"");
                } else {
                    // ignore any trash before the start tag
                    String rubbish = jsonParser.getText();
                    logger.warn("Ignoring unexpected input data " + rubbish);
                    // Tokens before the record's START_OBJECT are logged and dropped.
                    token = jsonParser.nextToken();
                }
            }
        }

        dataContainer.setHeaderField(HeaderFields.ORIGINATOR_RAW_DATA, rawData);

        if (logger.isDebugEnabled()) {
            logger.debug("Read " + dataContainer.getData().size() + " entries : \n" + dataContainer.getData().toString());
        }

        // For better traceability we can include the record number in the originator id - however we need to preserve the
        // previous value.
        String rootOriginatorID = (String) dataContainer.getHeader().get(HeaderFields.ORIGINATOR_ID);
        // Suffix the starting offset in the file to the provided originator ID
        dataContainer.getHeader().put(HeaderFields.ORIGINATOR_ID,rootOriginatorID+":"+startLine);


        // The final call still fills the header and raw data, but it returns false, so the caller
        // drops that event.
        if (streamComplete) {
            closeStream();
            return false;
        } else {
            return true;
        }
    }

    private void closeStream() {
        try {
            jsonParser.close();
        } catch (IOException e) {
            logger.debug("Exception closing stream - ignored");
        }
        jsonParser = null;
    }
}
