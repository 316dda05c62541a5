/*
 * Turns a Flink row back into a data event, pairing field positions with schema keys in insertion
 * order and stamping fixed header values.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.types.Row;

/**
 * This function converts  {@link Row} container to payload {@link DataEvent} object.
 */
public class RowToPayloadMapperFunction implements MapFunction<Row, Optional<DataEvent>> {

    private LinkedHashMap<String, TypeInformation<String>> schemaMap;

    public RowToPayloadMapperFunction(LinkedHashMap<String, TypeInformation<String>> schemaMap) {
        this.schemaMap = schemaMap;
    }

    @Override
    public Optional<DataEvent> map(Row value) throws Exception {
        int i = 0;
        DataEvent payload = new DataEvent();
        // The row must have at least as many fields as the schema has keys; position i feeds the
        // i-th key, so schema {id, name} takes row fields 0 and 1.
        for(Map.Entry<String, TypeInformation<String>> field : schemaMap.entrySet()) {
            payload.setDataField(field.getKey(), value.getField(i++));
        }
        payload.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        // Originator and source description are constants, not taken from the row or from any
        // file.
        payload.setHeaderField(HeaderFields.ORIGINATOR_ID, "fileId");
        payload.setHeaderField(HeaderFields.SOURCE_DESCRIPTION, "csv");

        return Optional.of(payload);
    }
}
