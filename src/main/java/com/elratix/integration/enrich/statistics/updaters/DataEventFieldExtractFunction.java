/*
 * Reads one named field from a data event as a double, falling back to a configured default when
 * the value cannot be read as a number.
 */
package com.elratix.integration.enrich.statistics.updaters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.statistics.updaters.ExtractAndApplyUpdater.ExtractFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataEventFieldExtractFunction implements ExtractFunction {

    private static final Logger LOGGER = LogManager.getLogger(DataEventFieldExtractFunction.class);
    private final String extractTarget;
    private final double defaultReturn;

    public DataEventFieldExtractFunction(String extractTarget, double defaultReturn) {
        this.extractTarget = extractTarget;
        this.defaultReturn = defaultReturn;
    }

    @Override
    public double extract(DataEvent event) {
        Object incrementObj = event.getDataField(extractTarget);
        double incrementAmount = defaultReturn;
        // Numbers convert directly and anything else goes through its string form, so "12.5" gives
        // 12.5. An absent field becomes "null", fails parsing and returns the default with a
        // warning.
        if (incrementObj instanceof Number) {
            incrementAmount = ((Number) incrementObj).doubleValue();
        } else {
            try {
                incrementAmount = Double.parseDouble(String.valueOf(incrementObj));
            } catch (NumberFormatException e) {
                LOGGER.warn(String.format("Falling back to default value %s for field %s (NumberFormatException: %s)", defaultReturn, extractTarget, e.getMessage()));
            }
        }
        return incrementAmount;
    }
}
