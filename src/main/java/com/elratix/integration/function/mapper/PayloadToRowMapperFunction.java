/*
 * Turns an optional data event into a Flink row whose column order follows the schema map's
 * insertion order.
 */
package com.elratix.integration.function.mapper;

import com.elratix.integration.data.DataEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.types.Row;

/**
 * The method returns data from payload object as {@link Row} (not as tuple).
 */
public class PayloadToRowMapperFunction implements MapFunction<Optional<DataEvent>, Row> {

    private LinkedHashMap<String, TypeInformation> schemaMap;

    public PayloadToRowMapperFunction(LinkedHashMap<String, TypeInformation> schemaMap) {
        this.schemaMap = schemaMap;
    }

    @Override
    public Row map(Optional<DataEvent> dataMap) throws Exception {
        if (dataMap.isPresent()) {
            int i = 0;
            // Only the schema's key order matters here; its type information is not consulted. For
            // schema {id, name}, field 0 gets the "id" data field and field 1 gets "name".
            Row dataRow = new Row(schemaMap.size());
            for (Map.Entry<String, TypeInformation> columnEntry : schemaMap.entrySet()) {
                dataRow.setField(i++, dataMap.get().getDataField(columnEntry.getKey()));
            }
            return dataRow;
        }
        // An empty optional yields a zero-field row rather than null.
        return new Row(0);
    }
}
