/*
 * Sample conditional bean that sets the data field ADV30 to 20000 on any event it receives and
 * then hands the event to its listener; init() sends a fresh empty event through that same path.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

public class RuleBasedDataInjectorTestBean implements DataEventProcessor {
    private DataEventProcessor listener;

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void init() throws Exception {
        process(new DataEvent());
    }

    public boolean process(DataEvent dataEvent) throws Exception {
        dataEvent.setDataField("ADV30", 20000);
        return listener.process(dataEvent);
    }
}
