/*
 * A data event processor that also hands out fresh processors through createNewClone.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEventProcessor;

public interface ProcessorFactory extends DataEventProcessor {

    DataEventProcessor createNewClone();
}
