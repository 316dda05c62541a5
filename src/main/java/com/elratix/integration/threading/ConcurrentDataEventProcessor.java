package com.elratix.integration.threading;

import com.elratix.integration.data.DataEventProcessor;

/**
 * An interface that extends {@link DataEventProcessor} by permitting events to be processed concurrently.
 */
public interface ConcurrentDataEventProcessor extends DataEventProcessor{

    /**
     * @return The maximum disorder size to be expected when the implementing processor is operating.
     *
     */
    public int getMaximumDisorder();

}
