/*
 * Shared single instance of a processor that accepts every event and does nothing with it,
 * obtained through getInstance because the constructor is private.
 */
package com.elratix.integration.test;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

public class NOPDataEventProcessor implements DataEventProcessor {
    private static final NOPDataEventProcessor INSTANCE = new NOPDataEventProcessor();

    private NOPDataEventProcessor() {}

    @Override
    public boolean process(DataEvent payload) throws Exception {
        return true;
    }

    public static NOPDataEventProcessor getInstance() {
        return INSTANCE;
    }
}
