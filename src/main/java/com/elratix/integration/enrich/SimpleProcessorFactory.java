/*
 * A test processor: each call sleeps for a random 1 to 5000 ms. When given an event, it stores a
 * string with the sleep time and two timestamps under the "SimpleProcessorFactory" data key.
 * createNewClone returns a fresh instance with its own Random.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.util.Date;
import java.util.Random;

public class SimpleProcessorFactory implements ProcessorFactory {

    Random random = new Random();

    @Override
    public DataEventProcessor createNewClone() {
        return new SimpleProcessorFactory();
    }

    @Override
    public boolean process(DataEvent dataEvent) throws Exception {

        int sleepTimeMs = random.nextInt(5000)+1;
        String str = "TEST: "+sleepTimeMs+" : "+new Date();

        Thread.sleep(sleepTimeMs);
        if (dataEvent != null)
            dataEvent.getData().put("SimpleProcessorFactory",str+" : "+new Date());
        return true;
    }
}
