/*
 * Derives a yyyy-MM-dd business date from an event's transaction-time field, or uses today's date
 * when the field is absent or unparsable. The field may hold a String, a ZonedDateTime or a Long
 * of epoch milliseconds. Each is formatted into a string with the supplied format and then parsed
 * back with the supplied SimpleDateFormat. When a ZonedDateTime or Long is first met, a static
 * flag records it so later calls cast to that type first. A wrong guess raises ClassCastException,
 * which restarts the fallback chain. The public method is synchronized, so the shared static
 * formatter and flags are used by one thread at a time.
 */
package com.elratix.integration.util;

import com.elratix.integration.data.DataEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataLoadBusinessDateFormatter {
    /**
     * Set once a ZonedDateTime field is seen and never cleared. From then on this cast is tried
     * before the epoch one.
     */
    private static boolean isDateTypeZoneForDateTime = false;
    /**
     * Set once a Long field is seen and never cleared. It is checked only when the zone flag is
     * false.
     */
    private static boolean isDateTypeEpochForDateTime = false;

    private static final SimpleDateFormat businessDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final Logger LOGGER = LogManager.getLogger(DataLoadBusinessDateFormatter.class);

    public static synchronized String getBusinessDate(DataEvent payload, String transactionDateFieldName,
                                         String transactionDateFormat, SimpleDateFormat sdfForTransactionDateFormat) {
        Date transactTime = null;
        String transactTimeStr = null;
        String businessDate = null;

        // no transaction date: fall back to the current date
        if (null == payload.getDataField(transactionDateFieldName)) {
            // Uses the JVM default time zone, as does every fallback to new Date in this class.
            return businessDateFormat.format(new Date());
        } else {
            try {
                // Example: with no flags set and a Long field, the String cast fails, then the
                // ZonedDateTime cast fails, then getStringFromEpochDateTime formats the Long and
                // sets the epoch flag.
                transactTimeStr = getTransactionTimeString(payload, transactionDateFieldName, transactionDateFormat, sdfForTransactionDateFormat);
            } catch (ClassCastException cs) {
                transactTimeStr = getStringFromZonedDateTime(payload, transactionDateFieldName, transactionDateFormat, sdfForTransactionDateFormat);
            }
        }
        try {
            // The value is formatted and then parsed back, so the supplied pattern and
            // SimpleDateFormat must agree. A mismatch logs a warning and gives today's date.
            transactTime = sdfForTransactionDateFormat.parse(transactTimeStr);
            businessDate = businessDateFormat.format(transactTime);
        } catch (ParseException pe) {
            LOGGER.warn("Transaction Time not in expected format. Expected format :" +
                    sdfForTransactionDateFormat + ", received date : " + transactTimeStr, pe);
            businessDate = businessDateFormat.format(new Date());
        }

        return businessDate;
    }

    private static String getTransactionTimeString(DataEvent payload, String transactionDateFieldName,
                                                   String transactionDateFormat, SimpleDateFormat sdfForTransactionDateFormat) {
        String transactTimeStr;
        if (isDateTypeZoneForDateTime) {
            ZonedDateTime zonedDateTime = ((ZonedDateTime) payload.getDataField(transactionDateFieldName));
            // Converting to local date-time drops the zone, so the value is formatted in its own
            // wall-clock time.
            transactTimeStr = DateTimeFormatter.ofPattern(transactionDateFormat).format(zonedDateTime.toLocalDateTime());
        } else if (isDateTypeEpochForDateTime) {
            Long epochTimeInMS = (Long) payload.getDataField(transactionDateFieldName);
            // DateFormat.format(Object) treats a Number as epoch milliseconds.
            transactTimeStr = sdfForTransactionDateFormat.format(epochTimeInMS);
        } else {
            transactTimeStr = (String) payload.getDataField(transactionDateFieldName);
        }
        return transactTimeStr;
    }


    private static String getStringFromZonedDateTime(DataEvent payload, String transactionDateFieldName, String transactionDateFormat, SimpleDateFormat sdfForTransactionDateFormat) {
        try {
            ZonedDateTime z = ((ZonedDateTime) payload.getDataField(transactionDateFieldName));
            isDateTypeZoneForDateTime = true;
            return DateTimeFormatter.ofPattern(transactionDateFormat).format(z.toLocalDateTime());

        } catch (ClassCastException castException) {
            return getStringFromEpochDateTime(payload, transactionDateFieldName, sdfForTransactionDateFormat);
        }
    }

    /*
     * if value is  an long/epoch time then - convert into string using configured
     * transaction date format
     */
    private static String getStringFromEpochDateTime(DataEvent payload, String transactionDateFieldName,
                                                     SimpleDateFormat sdfForTransactionDateFormat) {
        // Reached when a flag is set but the field holds a String. Any type other than String,
        // ZonedDateTime or Long fails the Long cast below, and that ClassCastException leaves
        // getBusinessDate uncaught.
        if (payload.getDataField(transactionDateFieldName) instanceof String) {
            return (String) payload.getDataField(transactionDateFieldName);
        }
        Long dateTime = (Long) payload.getDataField(transactionDateFieldName);
        isDateTypeEpochForDateTime = true;
        return sdfForTransactionDateFormat.format(dateTime);
    }
}
