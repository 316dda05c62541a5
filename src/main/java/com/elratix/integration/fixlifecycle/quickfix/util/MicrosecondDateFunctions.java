package com.elratix.integration.fixlifecycle.quickfix.util;

import com.elratix.integration.util.TimeUtils;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import quickfix.field.TransactTime;

public class MicrosecondDateFunctions {

    private static final Logger logger = LogManager.getLogger(MicrosecondDateFunctions.class);

    public static final int FIELD = TransactTime.FIELD;
    private static final String formatValue = "yyyyMMdd-HH:mm:ss.nnnnnnnnn";
    private static final String formatValueNormal = "yyyyMMdd-HH:mm:ss";

    public static MicrosecondDateField getMicrosecondDateField(Object message) {

        String value = getValue(message.toString(), FIELD);
        String combinedMicrosecondDateTime = value;

        DateTimeFormatter inputDateTimeFormatter;
        if (combinedMicrosecondDateTime.contains(".")) {
            combinedMicrosecondDateTime = TimeUtils.paddingNanosecondZeros(value);
            inputDateTimeFormatter = new DateTimeFormatterBuilder().
                    appendPattern(formatValue).
                    toFormatter().
                    withZone(ZoneOffset.UTC);
        } else { // 普通格式时间: yyyyMMdd-HH:mm:ss
            inputDateTimeFormatter = new DateTimeFormatterBuilder().
                    appendPattern(formatValueNormal).
                    toFormatter().
                    withZone(ZoneOffset.UTC);
        }

        try {
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(combinedMicrosecondDateTime, inputDateTimeFormatter);
            return new MicrosecondDateField(FIELD, zonedDateTime);

        } catch (DateTimeParseException e) {
            logger.error("MicrosecondDateFunctions: Can't get the microsecond date from FIX42 Message: " + message);
            return null;
        }
    }

    private static String getValue(String message, int key) {

        String temp_key = "\u0001" + key + "=";
        int indexOfTag = message.indexOf(temp_key);
        indexOfTag += (temp_key.length());
        String value = message.substring(indexOfTag, message.length());
        value = value.substring(0, value.indexOf("\u0001"));
        return value;
    }
}
