/*
 * Stand-in for one row of the threshold store (com.niceactimize.thresholds): every column may be
 * missing, so each one is an Option.
 */
package com.niceactimize.thresholds;

import scala.Option;

public class Threshold {

    private final Option<Object> parameterTypeId;
    private final Option<String> thresholdIdentifier;
    private final Option<String> thresholdValue;
    private final Option<String> entityName;
    private final Option<String> overrideTypeCode;
    private final Option<Object> priority;
    private final Option<String> thresholdDescription;

    Threshold(Integer parameterTypeId, String thresholdIdentifier, String thresholdValue, String entityName,
              String overrideTypeCode, Integer priority, String thresholdDescription) {
        this.parameterTypeId = Option.apply(parameterTypeId);
        this.thresholdIdentifier = Option.apply(thresholdIdentifier);
        this.thresholdValue = Option.apply(thresholdValue);
        this.entityName = Option.apply(entityName);
        this.overrideTypeCode = Option.apply(overrideTypeCode);
        this.priority = Option.apply(priority);
        this.thresholdDescription = Option.apply(thresholdDescription);
    }

    public Option<Object> parameterTypeId() {
        return parameterTypeId;
    }

    public Option<String> thresholdIdentifier() {
        return thresholdIdentifier;
    }

    public Option<String> thresholdValue() {
        return thresholdValue;
    }

    public Option<String> entityName() {
        return entityName;
    }

    public Option<String> overrideTypeCode() {
        return overrideTypeCode;
    }

    public Option<Object> priority() {
        return priority;
    }

    public Option<String> thresholdDescription() {
        return thresholdDescription;
    }

    @Override
    public String toString() {
        return "Threshold(" + parameterTypeId + ", " + thresholdIdentifier + ", " + thresholdValue + ", " + entityName + ", "
                + overrideTypeCode + ", " + priority + ", " + thresholdDescription + ")";
    }
}
