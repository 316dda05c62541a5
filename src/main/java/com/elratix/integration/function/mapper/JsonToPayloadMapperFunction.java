/*
 * Turns a file-tagged line holding one JSON object into a data event: every top-level key becomes
 * a data field, and the file name fills both the originator and source description headers.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.TextInputFormatWithFileName;
import com.elratix.integration.util.TextWithFileName;

import java.util.HashMap;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonToPayloadMapperFunction implements MapFunction<String, Optional<DataEvent>> {

    @Override
    public Optional<DataEvent> map(String value) throws Exception {
        TextWithFileName textWithFileName = TextInputFormatWithFileName.takeFileName(value);
        String fileName = textWithFileName.fileName();
        String text = textWithFileName.text();
        DataEvent payload = new DataEvent();
        // Parse the json text.
        HashMap<String, Object> map = new ObjectMapper().readValue(text, HashMap.class);
        map.forEach((k, v) -> payload.setDataField(k, v));
        payload.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        payload.setHeaderField(HeaderFields.ORIGINATOR_ID, fileName);
        payload.setHeaderField(HeaderFields.SOURCE_DESCRIPTION, fileName);
        return Optional.of(payload);
    }
}
