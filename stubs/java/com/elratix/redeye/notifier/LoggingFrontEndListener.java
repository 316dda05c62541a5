/*
 * Stand-in implementation of the front-end push notifier of the maker's other product
 * (com.elratix.redeye.notifier), so that Spring XML can set one on the persistence beans. It
 * logs that it was attached; the beans call none of its members.
 */
package com.elratix.redeye.notifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingFrontEndListener implements FrontEndListener {

    private static final Logger LOGGER = LogManager.getLogger(LoggingFrontEndListener.class);

    public LoggingFrontEndListener() {
        LOGGER.info("Front-end notifier stand-in attached: new counterparties are recorded in the database only");
    }
}
