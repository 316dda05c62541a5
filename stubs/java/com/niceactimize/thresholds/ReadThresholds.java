/*
 * Stand-in for the threshold store's reader (com.niceactimize.thresholds): reads the thresholds
 * from the JSON file that the setting global.ca.thresholds.file names, laid out as
 * {"default": [row, ...], "override": [row, ...]}, a row holding any of parameterTypeId,
 * thresholdIdentifier, thresholdValue, entityName, overrideTypeCode, priority and
 * thresholdDescription.
 */
package com.niceactimize.thresholds;

import com.elratix.globalconfig.GlobalConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class ReadThresholds {

    public static final String THRESHOLDS_FILE = "global.ca.thresholds.file";

    private ReadThresholds() {
    }

    public static List<Threshold> getThresholds(ThresholdTypeEnum type) {
        String file = GlobalConfig.getProperty(THRESHOLDS_FILE);
        if (file == null) {
            throw new IllegalStateException("No thresholds file: set " + THRESHOLDS_FILE);
        }
        JsonNode rows;
        try {
            rows = new ObjectMapper().readTree(new File(file)).path(type.section());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read thresholds from " + file, e);
        }
        List<Threshold> thresholds = new ArrayList<>();
        for (JsonNode row : rows) {
            thresholds.add(new Threshold(number(row, "parameterTypeId"), text(row, "thresholdIdentifier"),
                    text(row, "thresholdValue"), text(row, "entityName"), text(row, "overrideTypeCode"),
                    number(row, "priority"), text(row, "thresholdDescription")));
        }
        return thresholds;
    }

    private static String text(JsonNode row, String column) {
        JsonNode value = row.get(column);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static Integer number(JsonNode row, String column) {
        String value = text(row, column);
        return value == null ? null : Integer.valueOf(value.trim());
    }
}
