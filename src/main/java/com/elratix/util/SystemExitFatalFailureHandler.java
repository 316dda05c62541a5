/*
 * Handles a fatal configuration failure by logging it and ending the program.
 */
package com.elratix.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the failure and stops the program.
 */
public enum SystemExitFatalFailureHandler implements FatalConfigurationFailureHandler {
    /**
     * The single constant makes this handler a singleton.
     */
    INSTANCE;

    private static final Logger LOGGER = LogManager.getLogger(SystemExitFatalFailureHandler.class);

    @Override
    public void handleFailure(Class<?> source, String problem, String remedy) {
        LOGGER.fatal(source.getName() + ": " + problem + " " + remedy);
        // Exit status 1 ends the JVM, so the caller never gets control back.
        System.exit(1);
    }
}
