/*
 * Parses a JSON message with "header" and "data" objects into a data event, translating header
 * keys into header fields and tagging the event with a source name.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.file.FileBasedSource;

import java.util.HashMap;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.codehaus.jackson.map.ObjectMapper;

public class MessageToPayloadMapperFunction implements MapFunction<String, Optional<DataEvent>>, FileBasedSource {

    private String destinationName;

    public MessageToPayloadMapperFunction(String destinationName) {
        this.destinationName = destinationName;
    }

    @Override
    public Optional<DataEvent> map(String value) throws Exception {
        DataEvent payload = new DataEvent();
        HashMap<String, Object> map = new ObjectMapper().readValue(value, HashMap.class);
        // Both the "header" and "data" objects must be present; if either is missing, forEach on
        // the null map throws a NullPointerException.
        HashMap<String, Object> headers = (HashMap<String, Object>) map.get("header");
        headers.forEach((k, v) -> {
            HeaderFields key = HeaderFields.headerFieldsToString(k);
            Object val = v;
            // Only the event category value is converted, from its string form to an EventType;
            // other header values keep their parsed JSON type.
            if (key == HeaderFields.EVENTCATEGORY)
                val = EventType.stringToEventType(v.toString());
            payload.setHeaderField(key, val);
        });
        HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
        data.forEach(payload::setDataField);
        
        // A description in the message header applies to this message only; otherwise the
        // configured destination name is used.
        String name = destinationName;
        if (payload.getHeader().containsKey(HeaderFields.SOURCE_DESCRIPTION))
			name = payload.getHeader().get(HeaderFields.SOURCE_DESCRIPTION).toString();
		 
		// Runs after the header copy so that a header-supplied description is seen; the chosen
		// name is passed to the shared file-name helper.
		addFileNameInformation(payload, name);
		 
		return Optional.of(payload);
		
    }

}
