/*
 * Copies the leading date part of a timestamp field into a second field for use as a partition
 * key, rejecting values that don't start with one.
 */
package com.elratix.integration.transport;

import com.elratix.integration.data.DataEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartitioningHelperUtils {
    /**
     * Checks only the shape (four digits, dash, two digits, dash, two digits), not calendar
     * validity. The rest may be anything without a line break, since the dot excludes line
     * terminators without DOTALL.
     */
    private static final Pattern EXTRACTABLE_DATE_REGEX = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}).*$");

    private PartitioningHelperUtils() {}

    public static void injectDatePartitionKey(DataEvent dataEvent, String timestampField, String partitionKeyField) {
        // A missing field becomes "null", which fails the match and throws.
        final String timestamp = String.valueOf(dataEvent.getDataField(timestampField));
        Matcher matcher = EXTRACTABLE_DATE_REGEX.matcher(timestamp);

        if (matcher.matches()) {
            // The first ten characters of the value; the timestamp field itself is left unchanged.
            String date = matcher.group(1);
            dataEvent.setDataField(partitionKeyField, date);
        } else {
            throw new IllegalArgumentException(String.format(
                    "Cannot inject int date as partition key. Expected string matching regex: %s at DataEvent field: %s, actual value was %s",
                    EXTRACTABLE_DATE_REGEX.pattern(),
                    timestampField,
                    timestamp));
        }
    }
}
