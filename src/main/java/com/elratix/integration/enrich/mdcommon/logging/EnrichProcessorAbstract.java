/*
 * Builds debug log lines for enrich processors and writes them through two Log4j loggers: one
 * named by this class's simple name, the other by its fully qualified name. logTime keeps
 * per-instance running totals of elapsed milliseconds and call counts. logString appends
 * Gson-serialized arguments to a message. Both start each line with the runtime class's simple
 * name, with "Logging" removed.
 */
package com.elratix.integration.enrich.mdcommon.logging;

import com.google.gson.Gson;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public abstract class EnrichProcessorAbstract {

    /**
     * Named by the simple class name, so it is a separate logger from TIME_LOGGER. It receives
     * output only while TIME_LOGGER is additive.
     */
    private static final Logger LOGGER = (Logger) LogManager.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
    private static final Logger TIME_LOGGER = (Logger) LogManager.getLogger(EnrichProcessorAbstract.class);

    private static final Gson gson = new Gson();

    /**
     * These counters are per instance, so each processor object reports its own totals. The int
     * total wraps once it passes Integer.MAX_VALUE milliseconds.
     */
    private final AtomicInteger totalTimeTakenByEnricher = new AtomicInteger(0);
    private final AtomicInteger totalCallsToEnricher = new AtomicInteger(0);

    /**
     *  Infos: This method is used to log total time taken by enricher and total calls to enricher
     */
    public void logTime(int time) {
        int totalCalls = totalCallsToEnricher.incrementAndGet();
        int totalTimeTaken = totalTimeTakenByEnricher.addAndGet(time);
        // Example: after two earlier calls totalling 30 ms, logTime(12) on
        // LastTradedPriceEnrichProcessorLogging logs "LastTradedPriceEnrichProcessor processEvent
        // took 12 ms. Total: 42 ms by 3 calls."
        String log = getClass().getSimpleName().replace("Logging", "") + " processEvent took " + time + " ms. Total: " + totalTimeTaken + " ms by " + totalCalls + " calls.";

        if(TIME_LOGGER.isAdditive() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(log);
        }

        if (TIME_LOGGER.isDebugEnabled()) {
            TIME_LOGGER.debug(log);
        }
    }

    /**
     *  Info: This method is used to get the uppercase characters from a string
     */
    private String getUpperCases(String inputString) {
        StringBuilder outputString = new StringBuilder();

        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            outputString.append(Character.isUpperCase(c) ? c + "" : "");
        }

        return outputString.toString();
    }

    /**
     *  Infos: This method is used to log string
     */
    public void logString(String input, Object... args) {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName().replace("Logging", "") + " "+ input +". ");

        // Each argument becomes its JSON form followed by ". ". With no arguments, only the prefix
        // and the input remain.
        for (Object arg : args) {
            builder.append(gson.toJson(arg) + ". ");
        }

        if(TIME_LOGGER.isAdditive() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(builder.toString());
        }

        if (TIME_LOGGER.isDebugEnabled()) {
            TIME_LOGGER.debug(builder.toString());
        }
    }
}
