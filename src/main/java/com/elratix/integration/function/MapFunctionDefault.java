/*
 * Identity map over optional data events; implementers inherit pass-through behaviour and override
 * map only to transform.
 */
package com.elratix.integration.function;

import com.elratix.integration.data.DataEvent;

import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;

public interface MapFunctionDefault extends MapFunction<Optional<DataEvent>, Optional<DataEvent>> {

    @Override
    default Optional<DataEvent> map(Optional<DataEvent> value) throws Exception {
        return value;
    }
}
