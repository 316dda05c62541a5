/*
 * Turns a file-tagged delimited text line into a data event by assigning values by position to the
 * schema's keys, with headers derived from the file name.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.TextInputFormatWithFileName;
import com.elratix.integration.util.TextWithFileName;
import com.elratix.integration.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;

public class RowWithoutHeaderToPayloadMapperFunction implements MapFunction<String, Optional<DataEvent>> {

    private LinkedHashMap<String, TypeInformation<String>> schemaMap;
    /**
     * The default comma is always replaced by the constructor argument, which is used as a regular
     * expression, so a pipe delimiter must be escaped.
     */
    private String delimiterExpression = ",";

    public RowWithoutHeaderToPayloadMapperFunction(LinkedHashMap<String, TypeInformation<String>> schemaMap, String delimiterExpression) {
        this.schemaMap = schemaMap;
        this.delimiterExpression = delimiterExpression;
    }

    @Override
    public Optional<DataEvent> map(String value) throws Exception {
        TextWithFileName textWithFileName = TextInputFormatWithFileName.takeFileName(value);
        String fileName = textWithFileName.fileName();
        String text = textWithFileName.text();
        int i = 0;
        DataEvent payload = new DataEvent();
        // All double quotes are removed before splitting, and the limit of -1 keeps trailing empty
        // values: with a comma delimiter, "a",, gives three values: a, empty, empty.
        String[] splitValue = text.replace("\"", "").split(delimiterExpression, -1);
        // If the schema has more columns than the line has values, the
        // remaining columns are not set. Extra values are ignored.
        for (Map.Entry<String, TypeInformation<String>> field : schemaMap.entrySet()) {
            if (i >= splitValue.length) {
                break;
            }
            payload.setDataField(field.getKey(), splitValue[i++]);
        }
        // The event type comes from the file name, unlike the JSON mapper, which always sets a
        // data event.
        payload.setHeaderField(HeaderFields.EVENTCATEGORY, Utils.getEventType(fileName));
        payload.setHeaderField(HeaderFields.ORIGINATOR_ID, fileName);
        payload.setHeaderField(HeaderFields.SOURCE_DESCRIPTION, fileName);

        return Optional.of(payload);
    }
}
