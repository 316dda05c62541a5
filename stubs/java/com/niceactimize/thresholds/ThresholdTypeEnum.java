/*
 * Stand-in for the threshold store's kind of threshold (com.niceactimize.thresholds): the default
 * value of a threshold, or an override of it.
 */
package com.niceactimize.thresholds;

public enum ThresholdTypeEnum {
    DEFAULT("default"), OVERRIDE("override");

    private final String section;

    ThresholdTypeEnum(String section) {
        this.section = section;
    }

    /** The name of this kind's list in the thresholds file. */
    String section() {
        return section;
    }

    public static ThresholdTypeEnum Default() {
        return DEFAULT;
    }

    public static ThresholdTypeEnum Override() {
        return OVERRIDE;
    }
}
