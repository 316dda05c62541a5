package com.elratix.integration.util;

import com.elratix.globalconfig.GlobalConfig;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers converting epoch values, date strings and ZonedDateTime to the UDM output pattern
 * dd/MM/yyyy HH:mm:ss.SSS. The mode, precision and input formatter are static fields shared by
 * every caller in the JVM.
 */
public class TimeUtils {
    private static final Logger LOGGER = LogManager.getLogger(TimeUtils.class);

    public static final int NANOSECOND_DIGITS = 9;
    public static final int MICROSECOND_DIGITS = 6;
    public static final int MILLISECOND_DIGITS = 3;
    public static final String FIX_CLIENT_MICROSECOND_FIELD = "CUSTOM_5000";

    private static final String DEFAULT_MILLISECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String DEFAULT_MICROSECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    private static final String DEFAULT_NANOSECOND_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";
    private static final String DEFAULT_UDM_OUTPUT_FORMATTER_PATTERN = "dd/MM/yyyy HH:mm:ss.SSS";
    private static final DateTimeFormatter defaultMilliSecondFormatter = new DateTimeFormatterBuilder()
            .appendPattern(DEFAULT_MILLISECOND_FORMATTER_PATTERN)
            .toFormatter();
    private static final DateTimeFormatter defaultMicroSecondFormatter = new DateTimeFormatterBuilder()
            .appendPattern(DEFAULT_MICROSECOND_FORMATTER_PATTERN)
            .toFormatter();
    private static final DateTimeFormatter defaultNanoSecondFormatter = new DateTimeFormatterBuilder()
            .appendPattern(DEFAULT_NANOSECOND_FORMATTER_PATTERN)
            .toFormatter();
    private static final DateTimeFormatter udmOutputFormatter = new DateTimeFormatterBuilder().appendPattern(DEFAULT_UDM_OUTPUT_FORMATTER_PATTERN).toFormatter();
    private static String udmFormatMode = "AUTO";
    /**
     * Read once at class load. Only "MICROSECOND", in any case, switches to microsecond epochs and
     * nanosecond patterns; a missing property or any other value keeps millisecond precision.
     */
    private static boolean forceMillis = !"MICROSECOND".equalsIgnoreCase(GlobalConfig.getProperty("global.redeye.precision"));
    /**
     * Input formatter for PATTERN mode until setUdmDateInputFormatMode installs a custom pattern.
     */
    private static DateTimeFormatter formatter = forceMillis ? defaultMilliSecondFormatter : defaultNanoSecondFormatter;


    /**
     * "AUTO" and "EPOCH" are compared case-insensitively and leave the previous formatter in
     * place. Any other string is compiled as a DateTimeFormatter pattern and selects PATTERN mode
     * in convertToUdmFormat.
     */
    public static void setUdmDateInputFormatMode(String format) {
        if(!"AUTO".equalsIgnoreCase(format) && !"EPOCH".equalsIgnoreCase(format)){
            formatter = new DateTimeFormatterBuilder() .appendPattern(format).toFormatter();
        }
        udmFormatMode  = format;
    }

    /**
     * Returns a string padded by zeros so that it holds a nanosecond value
     * @param date input date expected to be padded
     * @return nanosecond padded string
     */
    public static String paddingNanosecondZeros(String date){
        int index = date.indexOf('.');
        // This counts the dot as well as the fraction digits, which is why the loop below uses <=
        // rather than <. For "12:00:00.123": index 8, length 12, zerosToAdd 4, so six zeros are
        // appended to give nine fraction digits. A fraction that already has nine or more digits
        // is returned unchanged.
        int zerosToAdd = date.length() - index;
        StringBuilder sb = new StringBuilder(date);
        for(int i = 0; i <= NANOSECOND_DIGITS - zerosToAdd; i++){
            sb.append('0');
        }
        return sb.toString();
    }

    /**
     * Left-pads the decimal form of number to resolution characters, e.g. 42 at resolution 6 gives
     * "000042". A number already that long or longer is returned as is.
     */
    public static String paddingZerosFromLeft(int number, int resolution) {
        String tempNumber = String.valueOf(number);
        int zerosToAdd = tempNumber.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resolution - zerosToAdd; i++) {
            sb.append('0');
        }
        return sb.toString() + tempNumber;
    }

    /**
     * Parses string date, converts to LocalDateTime and formats it to udm format
     * @param dateTime string date
     * @param inputFormatter formatter for date conversion
     * @return date in udm format, or null if it could not be parsed
     */
    static String convertToUdmFormat(String dateTime, DateTimeFormatter inputFormatter){
        try {
            // LocalDateTime.parse must consume the whole string and find both date and time.
            // DateTimeParseException extends DateTimeException, so any mismatch yields null and
            // lets the caller try the next format.
            return LocalDateTime.parse(dateTime, inputFormatter).format(udmOutputFormatter);
        } catch (DateTimeException e) {
            LOGGER.debug(String.format("Couldn't format date string: %s with format: %s", dateTime, inputFormatter));
            return null;
        }
    }

    /**
     * Converts a ZonedDateTime or a date string to udm format
     * @param dateObject ZonedDateTime or String
     * @return String
     */
    public static String convertToUdmFormat(Object dateObject){
        // Any non-ZonedDateTime argument is cast to String, so other types throw
        // ClassCastException. null reaches the String path and yields "".
        if(dateObject instanceof ZonedDateTime){
            return convertToUdmFormat((ZonedDateTime) dateObject);
        }
        return convertToUdmFormat((String) dateObject, forceMillis);
    }

    private static String convertToUdmFormat(ZonedDateTime dateObject){
        // Formatted in the value's own zone; no conversion to UTC, unlike the epoch paths.
        return udmOutputFormatter.format(dateObject);
    }

    /**
     * Parses string date, converts to LocalDateTime and formats it to udm format
     * @param dateTime date in string format
     * @return date in udm format
     */
    static String convertToUdmFormat(String dateTime){
        return convertToUdmFormat(dateTime, forceMillis);
    }

    /**
     * Formats date to udm output format according to the current input format mode (AUTO, EPOCH or pattern).
     * @param dateTime date in string format
     * @param forceMillis - if true, epoch input is read as milliseconds and patterns use millisecond precision
     * @return date in udm format, or an empty string if it could not be formatted
     */
    public static String convertToUdmFormat(String dateTime, boolean forceMillis){
        if(dateTime == null){
            LOGGER.warn("Fail to format date string because received null input, returning empty string");
            return "";
        }
        if(dateTime.isEmpty()){
            LOGGER.debug("Fail to format date string because received empty input, returning empty string");
            return "";
        }
        LOGGER.debug(String.format("Converting date string: %s using format mode: %s", dateTime, udmFormatMode));
        String formattedOutput;
        // Epoch is tried first because a digits-only string cannot match the date patterns. Then
        // the nine-digit-fraction pattern is tried, then the six-digit one, or the millisecond
        // pattern when forceMillis is set.
        if("AUTO".equalsIgnoreCase(udmFormatMode)){
            // The forceMillis argument decides the epoch unit: milliseconds when true,
            // microseconds otherwise.
            formattedOutput = forceMillis ? udmFormatFromEpochMillis(dateTime) :  udmFormatFromEpochMicro(dateTime);
            if(formattedOutput == null){
                formattedOutput = convertToUdmFormat(dateTime, forceMillis ? defaultMilliSecondFormatter : defaultNanoSecondFormatter);
            }
            if(formattedOutput == null){
                formattedOutput = convertToUdmFormat(dateTime, forceMillis ? defaultMilliSecondFormatter : defaultMicroSecondFormatter);
            }
            if(formattedOutput == null){
                LOGGER.warn(String.format("Fail to format date string: %s in AUTO mode, returning empty string", dateTime));
                return "";
            }
            LOGGER.debug(String.format("Converted date string: %s", formattedOutput));
        }
        else if("EPOCH".equalsIgnoreCase(udmFormatMode)){
            formattedOutput = forceMillis ? udmFormatFromEpochMillis(dateTime) :  udmFormatFromEpochMicro(dateTime);
            if(formattedOutput == null){
                LOGGER.warn(String.format("Fail to format date string: %s in EPOCH mode, returning empty string", dateTime));
                return "";
            }
        }
        else{
            // PATTERN mode uses only the custom formatter; the forceMillis argument plays no part
            // here.
            formattedOutput = convertToUdmFormat(dateTime, formatter);
            if(formattedOutput == null){
                LOGGER.warn(String.format("Fail to format date string: %s in PATTERN mode, returning empty string", dateTime));
                return "";
            }
        }
        return formattedOutput;
    }


    /**
     * Converts date from epoch string to UDM format using ZonedDateTime conversion
     * @param input epoch in String format
     * @return formatted date
     */
    private static String udmFormatFromEpochMicro(String input){
        try {
            // Long.parseLong rejects anything but an optionally signed integer, so date text falls
            // through as null. The result is always UTC.
            return getZonedDateTimeFromEpochLong(Long.parseLong(input), DataEnum.PRECISION.MICROSECOND).format(udmOutputFormatter);
        }
        catch (NumberFormatException e){
            LOGGER.debug(String.format("Couldn't format date string: %s from epoch with precision: %s", input, forceMillis));
            return null;
        }
    }

    /**
     * Converts date from epoch milliseconds string to UDM format using ZonedDateTime conversion
     * @param input epoch in String format
     * @return formatted date
     */
    private static String udmFormatFromEpochMillis(String input){
        try {
            Instant instant = Instant.ofEpochMilli(Long.parseLong(input));
            // Epoch-millisecond input is also rendered in UTC, matching the microsecond path.
            return instant.atZone(ZoneId.of("UTC")).format(udmOutputFormatter);
        }
        catch (NumberFormatException e){
            LOGGER.debug(String.format("Couldn't format date string: %s from epoch with millisecond precision", input));
            return null;
        }
    }

    /**
     * Gets a ZonedDateTime object from a string date, formatter and zone
     * @param stringDateTime the string the datetime is in
     * @param format the date time format ("ISO" for input date in iso format)
     * @param zone the zone id
     * @return ZonedDateTime
     */
    public static ZonedDateTime getZonedDateTimeFromString(String stringDateTime, String format, ZoneId zone) {
        DateTimeFormatter inputDateTimeFormatter;
        if ("ISO".equalsIgnoreCase(format)) {
            // The zone applies only when the text carries none; an offset or zone parsed from the
            // input wins.
            inputDateTimeFormatter = DateTimeFormatter.ISO_DATE_TIME.withZone(zone);
        } else {
            // missing minute-of-hour and second-of-minute default to zero, and hour-of-day
            // defaults to zero when the text does not resolve to one, so patterns without a
            // full time section can still be parsed
            inputDateTimeFormatter = new DateTimeFormatterBuilder().appendPattern(format)
                    .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                    .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                    .toFormatter().withZone(zone);
            if (!inputDateTimeFormatter.parse(stringDateTime).isSupported(ChronoField.HOUR_OF_DAY)) {
                inputDateTimeFormatter = new DateTimeFormatterBuilder().appendPattern(format)
                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                        .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                        .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                        .toFormatter().withZone(zone);
            }
        }
        return ZonedDateTime.parse(stringDateTime, inputDateTimeFormatter.withZone(zone));
    }
    /**
     * Gets the epoch milliseconds or microseconds (depending on the precision selection) from an instance of ZoneDateTime
     * @param date the given ZonedDateTime
     * @return epoch as a long (milliseconds or microseconds)
     */
    public static long getEpochLongFromDate(ZonedDateTime date, DataEnum.PRECISION precision){
        // A null precision throws NullPointerException at the switch; enum values other than the
        // two handled throw DateTimeException.
        switch (precision){
            case MILLISECOND:
                return date.toInstant().toEpochMilli();
            case MICROSECOND:
                // Goes through total nanoseconds, e.g. 1 s and 500_000 ns gives 1_000_500_000 /
                // 1000 = 1_000_500 µs. Total nanoseconds must fit in a long, roughly the years
                // 1677 to 2262. Division truncates toward zero.
                return ( date.toEpochSecond() * 1000L * 1000L * 1000L + date.getNano() ) / 1000L ;
            default:
                throw new DateTimeException(String.format("Incorrect argument provided for conversion from ZonedDateTime to epoch long. Date provided: %s " +
                        " Precision provided: %s", date, precision));
        }
    }

    /**
     * Gets the string from epoch in either millisecond or microsecond precision
     * @param epochTime the given epoch
     * @param format the format as string for the resulting string
     * @param zone the designated timezone
     * @return the formatted date string
     */
    public static String getStringFromEpochLong(long epochTime, String format, DataEnum.PRECISION precision, ZoneId zone){
        switch (precision){
            case MILLISECOND:
                return DateTimeFormatter.ofPattern(format).withZone(zone).format(Instant.ofEpochMilli(epochTime));
            case MICROSECOND:
                // 1_500_000 µs splits into 1 s and 500_000_000 ns. For negative input the
                // remainder is negative, and Instant.ofEpochSecond normalises the negative
                // adjustment, so -1 µs still gives one microsecond before the epoch.
                return DateTimeFormatter.ofPattern(format).withZone(zone).format(Instant.ofEpochSecond(
                        epochTime / 1_000_000L,
                        (epochTime % 1_000_000L) * 1000L));
            default:
                throw new DateTimeException(String.format("Incorrect argument provided for conversion from epoch long to string. Epoch provided: %s " +
                        " Format provided: %s  " + "Precision provided: %s", epochTime, format, precision));
        }
    }

    /**
     * Gets a ZonedDateTime from an epoch in either millisecond or microsecond precision
     * @param epochTime the given epoch time
     * @param precision milliseconds or microseconds
     * @return ZonedDateTime
     */
    public static ZonedDateTime getZonedDateTimeFromEpochLong(long epochTime, DataEnum.PRECISION precision){
        switch (precision){
            case MILLISECOND:
                // Results are always in UTC, whatever the precision.
                return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochTime), ZoneOffset.UTC);
            case MICROSECOND:
                return ZonedDateTime.ofInstant(Instant.ofEpochSecond(
                        epochTime / 1_000_000L,
                        (epochTime % 1_000_000L) * 1000L),
                        ZoneOffset.UTC);
            default:
                throw new DateTimeException(String.format("Incorrect argument provided for conversion from epoch long to instant. Epoch provided: %s " +
                        " Precision provided: %s", epochTime, precision));
        }
    }
}
