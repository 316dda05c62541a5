package com.elratix.integration.data;

import java.io.Serializable;

/**
 * A link of a chain: takes an event and, usually, hands it on to its listener.
 */
public interface DataEventProcessor extends Serializable {

    boolean process(DataEvent event) throws Exception;
}
