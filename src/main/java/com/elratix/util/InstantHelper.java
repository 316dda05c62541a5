package com.elratix.util;

import com.elratix.generated.Instant;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InstantHelper {
    // parse a date in the format "YYYYMMDD HH:mm:ss.SSS" in the UTC timezone
    // store the result in an "Instant" message in nanoseconds
    public static Instant fromUTCISOString(String isoString) {
        // The pattern has no zone field, so the formatter itself is given UTC for the parse and
        // the process-wide Joda default is left untouched.
        DateTimeFormatter isoParse = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
        DateTime time = isoParse.parseDateTime(isoString);

        // grab whole and fractional seconds from the date
        long millis = time.getMillis();
        // 1_234 ms becomes 1 s and 234_000_000 ns. Nanos are left unset when the millisecond part
        // is zero.
        Instant retval = new Instant(millis/1000);

        long nanos = (millis % 1000) * 1000000;
        if (nanos != 0) {
            retval.setNanos((int) nanos);
        }

        return retval;
    }

    // create an Instant from the time as a long in milliseconds
    public static Instant fromEpochLong(long epochLong) {
        Instant retval = new Instant(epochLong / 1000);
        long nanos = (epochLong % 1000) * 1000000;
        if (nanos != 0) {
            retval.setNanos((int) nanos);
        }
        return retval;
    }

    // get time millis for an Instant 
    public static long getMillis(Instant instant) {
        long secs = instant.getSeconds() * 1000;
        // Nanoseconds below one millisecond are dropped: 1 s and 999_999 ns gives 1000.
        long millis = instant.getNanos()/1000000;
        return secs + millis;
    }

    // helper to get Instant fields out of string value like "1456214143.268036000"
    public static Instant idcTimeStringToInstant(String dataField) {
        Instant result = new Instant();

        // if the string does not contain a dot assume it is epoch seconds
        int dotOffset = dataField.indexOf('.');
        if (dotOffset == -1) {
            // Without a dot the whole string is read as epoch seconds and nanos stay unset.
            result.setSeconds(Long.valueOf(dataField));
            return result;
        }

        // parse the whole thing into a big decimal
        BigDecimal bd = new BigDecimal(dataField);

        // now set the fraction as nanoseconds
        long seconds = bd.intValue();
        // "1456214143.268036000" gives 1456214143 s and 268036000 ns. Digits beyond nine are
        // truncated, and seconds must fit in an int.
        int nanos = bd.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue();

        result.setSeconds(seconds);
        result.setNanos(nanos);
        return result;
    }

    // describes the epoch time as a decimal string with 4 digits after the dot
    // fractions below 0.00005 are dropped, below 0.0001 are shown as 0.0001, the rest is truncated
    public static String instantToCTFEpochTime(Instant instant) {

        if (instant.getNanos() < 50000)
            return String.valueOf(instant.getSeconds());

        if (instant.getNanos() < 100000)
            return String.valueOf(instant.getSeconds() + ".0001");

        // nanos / 100000 keeps four fraction digits: 268036000 ns becomes ".2680".
        return String.format("%d.%04d", instant.getSeconds(), instant.getNanos() / 100000);
    }

    // helper to get Instant fields out of epoch milliseconds
    public static Instant epochMsToInstant(String dataField) {
        Instant result = new Instant();

        // parse the whole thing into a big decimal
        BigDecimal bd = new BigDecimal(dataField);

        // scale so we can access the whole part as seconds
        bd = bd.scaleByPowerOfTen(-3);
        // "1500" scales to 1.500, giving 1 s and 500_000_000 ns. Seconds must fit in an int.
        long seconds = bd.intValue();

        // now set the fraction as nanoseconds
        int nanos = bd.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue();

        result.setSeconds(seconds);
        result.setNanos(nanos);

        return result;
    }
}
