/*
 * Lets a Flink MapFunction act as a DataEventProcessor. process wraps the event in an Optional,
 * runs map, and forwards a present result to the listener, returning true without a listener and
 * false when map yields empty.
 */
package com.elratix.integration.util;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.io.Serializable;
import java.util.Optional;

import org.apache.flink.api.common.functions.MapFunction;

public interface FlinkProcessor extends DataEventProcessor, MapFunction<Optional<DataEvent>, Optional<DataEvent>>, Serializable {
    Optional<ListenerObject> getListenerObject();


    @Override
    default boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = this.map(Optional.of(payload));
        if (res.isPresent()) {
            if (getListenerObject().isPresent()) {
                // The listener object must be a SingleListener, otherwise this cast throws
                // ClassCastException.
                DataEventProcessor listener = ((SingleListener) getListenerObject().get()).getListener();
                return listener.process(res.get());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
