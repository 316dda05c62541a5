package com.elratix.integration.data;

import java.io.InputStreamReader;

/**
 * A decoder reading events from a stream: each getNextData fills the given event, false at the end.
 */
public interface DataEventStreamPullSource {

    void setDataSource(InputStreamReader dataSource);

    boolean getNextData(DataEvent event) throws Exception;
}
