/*
 * Builds action identifiers of the form givenOrderID-n for one order, using an atomic counter as
 * its current version. getNextClientAction increments before formatting, so a new record yields
 * "X-1", then "X-2". The methods that take a version build from the argument, and only
 * getAndSetCurrentClientAction also moves the counter.
 */
package com.elratix.integration.enrich;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class SyntheticClientOrderIDRecord implements Serializable {
    public final String givenOrderID;
    public final AtomicInteger counter;

    public SyntheticClientOrderIDRecord(String givenOrderID) {
        this.givenOrderID = givenOrderID;
        this.counter = new AtomicInteger(0);
    }

    public SyntheticClientOrderIDRecord(String givenOrderID,int version) {
        this.givenOrderID = givenOrderID;
        this.counter = new AtomicInteger(version);
    }

    public String getPreviousClientAction() {
        return givenOrderID+"-"+counter.get();
    }

    public String getNextClientAction() {
        return givenOrderID+"-"+counter.incrementAndGet();
    }

    public String getCurrentClientAction(int version) {
        return givenOrderID+"-"+version;
    }

    public String getAndSetCurrentClientAction( int version ) {
        counter.set(version);
        return givenOrderID+"-"+version;
    }


    /**
     * Uses only the argument, so version 3 gives "X-2" and the counter is untouched.
     */
    public String getPreviousClientAction(int version) {
        return givenOrderID+"-"+(version-1);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("SyntheticClientOrderIDRecord");
        sb.append("{givenOrderID='").append(givenOrderID).append('\'');
        // AtomicInteger prints its current value here.
        sb.append(", counter=").append(counter);
        sb.append('}');
        return sb.toString();
    }

}
