/*
 * Turns each file-tagged line into a data event according to the file's suffix: csv and ctrl lines
 * are split by the decoder registered for the file name, json lines are parsed as objects, and
 * anything else is dropped as an empty result. Decoders come from the static map set on
 * FileInputFunction, so that map must be populated in the running process before any csv or ctrl
 * line arrives. Successful events get an event type and file-name information derived from the
 * file name.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.file.FileBasedSource;
import com.elratix.integration.file.converter.TokenizedStreamPullSource;
import com.elratix.integration.function.FileInputFunction;
import com.elratix.integration.util.TextInputFormatWithFileName;
import com.elratix.integration.util.TextWithFileName;
import com.elratix.integration.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Mapper from give format file to the payload Object.
 */
public class TextToPayloadMapperFunction implements MapFunction<String, Optional<DataEvent>>, FileBasedSource {

    private static final Logger logger = LogManager.getLogger(TextToPayloadMapperFunction.class);

    enum FileTypeEnum {csv, ctrl, json, other}

    private FileTypeEnum getFileType(String fileName) {
        String suffix = Utils.getSuffix(fileName);
        // The switch compares exactly, so only the lowercase suffixes listed here are recognised;
        // any other suffix maps to other.
        switch (suffix) {
            case "csv": return FileTypeEnum.csv;
            case "json": return FileTypeEnum.json;
            case "ctrl": return FileTypeEnum.ctrl;
            default: return FileTypeEnum.other;
        }
    }

    /**
     * Builds an ordered name-to-String-type map from the decoder's field names each time it is
     * called; a decoder without field names throws.
     */
    private LinkedHashMap<String, TypeInformation<String>> getSchemaMap(TokenizedStreamPullSource decoder) {
        LinkedHashMap<String, TypeInformation<String>> schemaMap = new LinkedHashMap<>();
        String[] columns = decoder.getInputFieldsNames();

        if (columns != null) {
            Arrays.asList(columns).forEach(column -> schemaMap.put(column, TypeInformation.of(String.class)));
        } else {
            throw new RuntimeException("No configuration loaded");
        }
        return schemaMap;
    }

    private DataEvent csvMap(String value, DataEvent payload, TokenizedStreamPullSource decoder) {
        LinkedHashMap<String, TypeInformation<String>> schemaMap = getSchemaMap(decoder);
        String delimiterExpression = decoder.getDelimiterExpression();
        String[] splitValue = value.replace("\"", "").split(delimiterExpression, -1);
        String [] nameList = schemaMap.keySet().toArray(new String[0]);

        // Only as many fields as both the line and the schema have are set: three names and five
        // values set three fields; five names and two values set two.
        Integer len = Math.min(splitValue.length, nameList.length);
        for (int i = 0; i < len; i++) {
            payload.setDataField(nameList[i], splitValue[i]);
        }
        return payload;
    }

    private void jsonMap(String value, DataEvent payload) throws Exception {
        // Parse the json text.
        HashMap<String, Object> map = new ObjectMapper().readValue(value, HashMap.class);
        map.forEach(payload::setDataField);
    }

    @Override
    public Optional<DataEvent> map(String value) throws Exception {
        TextWithFileName textWithFileName = TextInputFormatWithFileName.takeFileName(value);
        String fileName = textWithFileName.fileName();
        String text = textWithFileName.text();
        TextToPayloadMapperFunction.FileTypeEnum fileType = getFileType(fileName);
        DataEvent payload = new DataEvent();

        switch (fileType) {
            case ctrl:
            case csv: {
                // The decoder found for the file must be a TokenizedStreamPullSource, or the cast
                // fails with a ClassCastException.
                csvMap(text, payload, (TokenizedStreamPullSource) getDecoderByFileName(fileName));
                break;
            }
            case json: {
                try {
                    jsonMap(text, payload);
                } catch (Exception e) {
                    logger.error("Incorrect Json format in value: " + text);
                    // A bad JSON line is logged and returned as an empty result, so one bad line
                    // does not stop the stream.
                    return Optional.empty();
                } break;
            }
            case other: return Optional.empty();
        }
        payload.setHeaderField(HeaderFields.EVENTCATEGORY, Utils.getEventType(fileName));
        addFileNameInformation(payload, fileName);
        return Optional.of(payload);
    }

    private DataEventStreamPullSource getDecoderByFileName(String fileName) {
        // Each mask is a regex matched against the whole file name; the first match in the map's
        // iteration order wins, and no match throws a RuntimeException.
        for (String fileMask : FileInputFunction.streamDecoderMap.keySet()) {
            if (fileName.matches(fileMask)) {
                return FileInputFunction.streamDecoderMap.get(fileMask);
                }
            }
        logger.fatal("Cannot continue, no converter was configured for file name: " + fileName);
        throw new RuntimeException("No converter was configured for FileInputFunction - cannot continue");
    }
}
