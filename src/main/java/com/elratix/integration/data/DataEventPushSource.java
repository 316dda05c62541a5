package com.elratix.integration.data;

/**
 * Anything that hands events on to a listener.
 */
public interface DataEventPushSource {

    void setListener(DataEventProcessor listener);
}
