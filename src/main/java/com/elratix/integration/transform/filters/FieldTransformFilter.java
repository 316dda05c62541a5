/*
 * Applies one configured transformation to the data fields of each DataEvent passed to a filter.
 * The configuration supplies an argument array whose first element names a method declared on this
 * class with a (DataEvent, String[]) signature. process resolves that method by reflection once,
 * then invokes it with the event and the whole array, so every transform reads its own parameters
 * from index 1 onward. Each transform edits the event's data map in place and returns true on
 * success or when there is nothing to do, and false on failure, usually after writing a reason to
 * the LAST_EXCEPTION header. The time transforms share the zone set by setTimezone and a precision
 * from global configuration, forced to milliseconds when SECURITYTYPE is FI; stringToDate followed
 * by dateToEpoch gives the same result as stringToEpoch.
 */
package com.elratix.integration.transform.filters;

import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.DataEnum.PRECISION;
import com.elratix.integration.util.TimeUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FieldTransformFilter implements DataEventFilter, Serializable {

  /**
   * Resolved from args[0], either on the first process call or by calling setTransformMethod after
   * setArgs. Every varargs transform here compiles to the (DataEvent, String[]) parameter list
   * used for the lookup.
   */
  private Method transformMethod;
  /**
   * Full configuration array with the method name at index 0. It is handed to the transform
   * unchanged, which is why each arity check below counts the method name.
   */
  private String[] args;

  /**
   * Zone used by every parse and format step that reads it. setTimezone must have run before any
   * such transform, because those steps call toZoneId on this field.
   */
  private TimeZone timezone;
  private String fixClientMicrosecondField = "CUSTOM_5000";

  private static final Logger logger = LogManager.getLogger(FieldTransformFilter.class);
  /**
   * Read once per instance when it is constructed. If the property is absent, MILLISECOND is used.
   * Otherwise the property must be the exact name of a PRECISION constant, or valueOf throws
   * IllegalArgumentException and construction fails.
   */
  private final PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ? PRECISION.MILLISECOND :
          PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));

  public void setFixClientMicrosecondField(String fixClientMicrosecondField) {
    this.fixClientMicrosecondField = fixClientMicrosecondField;
  }

  /**
   * Lookup table for mapValuesWithDefault and mapValuesNoDefault, keyed by the input value's
   * toString. It is only filled through setMappings, so those two transforms need it set first.
   */
  Map<String, String> mappings;

  public void setMappings(Map<String, String> mappings) {
    this.mappings = mappings;
  }

  /**
   * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped zone name
   * silently parses and formats in GMT.
   */
  public void setTimezone(String timezone) {
    this.timezone = TimeZone.getTimeZone(timezone);
  }

  public void setArgs(String... args) {
    this.args = args;
  }

  /**
   * Looks up only methods declared directly on this class whose parameters are exactly (DataEvent,
   * String[]). An unknown name becomes an IllegalArgumentException, so a misconfigured name fails
   * here rather than later.
   */
  public void setTransformMethod() {
    String methodName = args[0];
    Class[] signature = {DataEvent.class, String[].class};
    try {
      transformMethod = FieldTransformFilter.class.getDeclaredMethod(methodName, signature);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("No such method as '" + methodName + "' is defined on FieldTransformFilter");
    }
  }

  /**
   * Runs the configured transform against one event. A transform's own Boolean is returned as is,
   * and failures raised during reflection become false with a LAST_EXCEPTION message.
   */
  @Override
  public boolean process(DataEvent payload) throws Exception {
    try {
      // Resolving on first use lets configuration call setArgs alone. Later calls reuse the cached
      // Method.
      if (transformMethod == null) {
        setTransformMethod();
      }
      // The method receives the whole args array, so for args {"setFieldValue", "side", "1"} it
      // sees three elements and writes "1" into SIDE. The cast relies on every transform returning
      // Boolean.
      return (Boolean) transformMethod.invoke(this, payload, args);
    } catch (InvocationTargetException ie) {
      payload
          .setHeaderField(HeaderFields.LAST_EXCEPTION, "Internal error - unexpected exception caused by " + ie
              .getTargetException() + " at " + ie.getTargetException().getStackTrace()[0]);
      return false;
    } catch (NullPointerException npe) {
      payload
          .setHeaderField(HeaderFields.LAST_EXCEPTION, "Internal error - unexpected exception caused by " + "NPE");
      return false;
    }
  }

  /**
   * Accepts every event unchanged, whatever arguments are configured.
   */
  public Boolean noOp(DataEvent data, String... args) {
    return true;
  }

  /**
   * Ignores business-day input; none of the transforms here depend on it.
   */
  @Override
  public void setBusinessDay(String market, String IsoDate) {
  }

  /**
   * Arguments: price field and output field. Writes "1" when the price equals zero and "2" for any
   * other number.
   */
  public Boolean detectMarketOrLimitFromPrice(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, detectMarketOrLimitFromPrice received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    // Reads the raw map directly. A missing price is a failure, not a skip.
    Object priceString = data.getData().get(fromField);
    if (priceString == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + fromField + " does not contain any data doing detectMarketOrLimitFromPrice");
      return false;
    }

    // Double.valueOf accepts "0", "0.00" and "-0.0", and all of these compare equal to 0.0, so
    // each yields "1". Text such as "n/a" throws NumberFormatException, which process reports.
    if (0.0 == Double.valueOf(priceString.toString())) {
      data.setDataField(toField, "1");
    } else {
      data.setDataField(toField, "2");
    }
    return true;
  }

  /**
   * Writes the configured literal into the field. Only the field name is upper-cased; the value
   * keeps its case, so {"setFieldValue", "currency", "gbp"} stores "gbp" under CURRENCY.
   */
  public Boolean setFieldValue(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, setFieldValue received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String field = args[1].toUpperCase();
    final String value = args[2];

    data.setDataField(field, value);

    return true;
  }

  /**
   * Copies the value object into the target field, replacing anything already there. The source
   * stays in place, and a missing source is a failure.
   */
  public Boolean copyFieldValue(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, copyFieldValue received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);
    if (value == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromField + " does not "
          + "contain any data doing copyFieldValue");
      return false;
    }

    data.setDataField(toField, value);

    return true;
  }

  /**
   * Arguments: source field, target field, regex and replacement. The source is read as text and
   * every match is replaced. With regex "\.L$" and an empty replacement, "ABC.L" becomes "ABC".
   */
  public Boolean regexCopy(DataEvent data, String... args) {
    if (args.length != 5) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, regexCopy received " + args.length + " "
                      + "parameters, expecting 5 (including method name).");
      return false;
    }
    // Field names are upper-cased. The regex and replacement are used exactly as configured,
    // because changing their case would change what they match.
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();
    final String fromRegex = args[3];
    final String toRegex = args[4];


    Object value = data.getDataField(fromField);
    if (value == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromField + " does not "
              + "contain any data doing copyFieldValue");
      return false;
    }

    try {
      // replaceAll throws on an invalid pattern or a group reference the pattern lacks. The catch
      // below turns that into a false result with a message.
      String outvalue  = value.toString().replaceAll(fromRegex, toRegex);

      data.setDataField(toField, outvalue);
      data.setDataField(toField, outvalue);
    } catch (Exception e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Transform regexCopy could not perform the requested transform from '" + fromRegex + "' to '" + toRegex + "' on data value '" + value);
      return false;
    }

    return true;
  }

  /**
   * Moves a value from one field to another, overwriting the target. A missing source is a
   * failure.
   */
  public Boolean renameField(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, renameField received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);

    // Checked before the null test, so renaming a field to itself succeeds even when the field is
    // absent. Going further would write and then remove the same key, deleting the value.
    if (fromField.equalsIgnoreCase(toField)) {
      return true;
    }

    if (value == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromField + " does not "
          + "contain any data doing renameField");
      return false;
    }

    // The value is written before the source key is removed, so it is never held by neither field.
    data.setDataField(toField, value);
    data.getData().remove(fromField);

    return true;
  }

  /**
   * Same as renameField, except that a missing source counts as success with nothing changed. This
   * suits optional fields.
   */
  public Boolean renameFieldIfPresent(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, renameField received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);

    if (fromField.equalsIgnoreCase(toField)) {
      return true;
    }

    if (value == null) {
      return true;
    }

    data.setDataField(toField, value);
    data.getData().remove(fromField);

    return true;
  }

  /**
   * Same as renameFieldIfPresent, but the names are used exactly as configured and compared
   * case-sensitively. This allows mixed-case keys to be moved.
   */
  public Boolean renameFieldIfPresentV1(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, renameField received " + args.length + " "
                      + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1];
    final String toField = args[2];

    Object value = data.getDataField(fromField);

    if (fromField.equals(toField)) {
      return true;
    }

    if (value == null) {
      return true;
    }

    data.setDataField(toField, value);
    data.getData().remove(fromField);

    return true;
  }

  /**
   * Stores the source value's text form in the target field, so a Long 42 becomes "42". The source
   * is kept unless both names are the same, and an absent source is skipped with success.
   */
  public Boolean toStringIfPresent(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, toStringIfPresent received " + args.length + " "
                      + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);

    if (value == null) {
      return true;
    }

    // Writes straight into the data map with put rather than through setDataField.
    data.getData().put(toField, value.toString());

    return true;
  }

  /**
   * Like toStringIfPresent, but the source name keeps its configured case while the target is
   * upper-cased.
   */
  @Deprecated
  public Boolean toStringIfPresentFromLowerCaseField(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, toStringIfPresent received " + args.length + " "
                      + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1];
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);

    if (value == null) {
      return true;
    }

    data.getData().put(toField, value.toString());

    return true;
  }

  /**
   * Arguments: field to remove, field to test, regex. Removes the first field when the tested
   * value matches. A missing test field is a failure; no match is success.
   */
  public Boolean conditionalRemoveField(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, conditionalRemoveField received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }

    final String removeField = args[1].toUpperCase();
    final String checkField = args[2].toUpperCase();
    final String checkExpression = args[3];

    Object checkValue = data.getData().get(checkField);
    if (checkValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + checkField + " does not "
          + "contain any data doing conditionalRemoveField");
      return false;
    }

    // String.matches needs the whole value to match, so "A|B" matches "A" but not "AB". Removing a
    // key that does not exist leaves the map unchanged.
    if (checkValue.toString().matches(checkExpression)) {
      data.getData().remove(removeField.toUpperCase());
      return true;
    }

    return true;
  }


  /**
   * Arguments: output field, test field, regex, field to copy when it matches, and optionally a
   * field to copy when it does not. The values are copied objects, not literals.
   */
  public Boolean conditionalOverrideWithField(DataEvent data, String... args) {
    if ((args.length >= 5) && (args.length <= 6)) {
      final String outputField = args[1].toUpperCase();
      final String checkField = args[2].toUpperCase();
      final String checkExpression = args[3];
      final String sourceFieldifTrue = args[4].toUpperCase();
      // With only five arguments there is no fallback source, so a non-matching test leaves the
      // output field untouched.
      final String sourceFieldifFalse = args.length > 5 ? args[5].toUpperCase() : null;

      Object checkValue = data.getData().get(checkField);
      Object valueIfTrue = data.getData().get(sourceFieldifTrue);
      Object valueifFalse = sourceFieldifFalse == null ? null : data.getData().get(sourceFieldifFalse);


      // The test field is mandatory. Its absence fails before either branch runs.
      if (checkValue == null) {
        data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + checkField + " does not "
            + "contain any data doing conditionalOverrideWithField");
        return false;
      }

      // On a match, the true-branch source must hold data. On a mismatch, an absent false-branch
      // value is a silent success.
      if (checkValue.toString().matches(checkExpression)) {
        if (valueIfTrue != null) {
          data.setDataField(outputField, valueIfTrue);
          return true;
        } else {
          data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + sourceFieldifTrue
              + " does not " + "contain any data doing conditionalOverrideWithField");
          return false;
        }
      } else {
        if (valueifFalse != null) {
          data.setDataField(outputField, valueifFalse);
        }
        return true;
      }
    } else {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, conditionalOverrideWithField received " + args
              .length + " " + "parameters, expecting 6 (including method name).");
      return false;
    }
  }

  /**
   * Same shape as conditionalOverrideWithField, but args[4] and args[5] are literal values to
   * write, not field names. For example, a test field holding "BUY" with regex "BUY|SELL" writes
   * args[4].
   */
  public Boolean conditionalOverrideWithValue(DataEvent data, String... args) {
    if ((args.length >= 5) && (args.length <= 6)) {
      final String outputField = args[1].toUpperCase();
      final String checkField = args[2].toUpperCase();
      final String checkExpression = args[3];
      final String valueIfTrue = args[4];
      final String valueIfFalse = args.length > 5 ? args[5] : null;

      Object checkValue = data.getData().get(checkField);

      if (checkValue == null) {
        data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + checkField + " does not "
            + "contain any data doing conditionalOverrideWithValue");
        return false;
      }

      if (checkValue.toString().matches(checkExpression)) {
        if (valueIfTrue != null) {
          data.setDataField(outputField, valueIfTrue);
          return true;
        } else {
          data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + valueIfTrue
              + " does not " + "contain any data doing conditionalOverrideWithValue");
          return false;
        }
      } else {
        // Without a sixth argument, or on a mismatch, the output field keeps whatever value it
        // already had.
        if (valueIfFalse == null) {
          return true;
        }
        data.setDataField(outputField, valueIfFalse);
        return true;
      }
    } else {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, conditionalOverrideWithValue received " + args
              .length + " " + "parameters, expecting 5 or 6 (including method name).");
      return false;
    }
  }

  /**
   * Arguments: output field, test field, value when matched, value when not, then any number of
   * regexes from index 5. The output is always written once the test field exists.
   */
  public Boolean conditionalOverrideWithValueIfEquals(DataEvent data, String... args) {
    if (args.length < 5) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, conditionalOverrideWithValueIfEquals received " + args
              .length + " " + "parameters, expecting at least 5 "
              + "(including method name, not including the list of mapped values).");
      return false;
    }

    final String outputField = args[1].toUpperCase();
    final String checkField = args[2].toUpperCase();
    final String valueIfTrue = args[3];
    final String valueIfFalse = args[4];

    Object checkValue = data.getData().get(checkField);

    // A missing test field returns false without setting LAST_EXCEPTION.
    if (checkValue == null) {
      return false;
    }

    // The first regex that fully matches writes the true value. With exactly five arguments there
    // are no regexes, so the false value is always written.
    for (int matchFieldSubscript = 5; matchFieldSubscript < args.length; matchFieldSubscript++) {
      if (checkValue.toString().matches(args[matchFieldSubscript])) {
        data.setDataField(outputField, valueIfTrue);
        return true;
      }
    }
    data.setDataField(outputField, valueIfFalse);
    return true;
  }

  /**
   * Sets an output field when the event's market identifier and local time fall inside a
   * configured window. Arguments: market field, epoch timestamp field and output field, then
   * groups of five: market, time zone ID, start HHMM, end HHMM and output value.
   */
  public Boolean selectOutputFromMarketBasedTimeWindowList(DataEvent data, String... args) {
    // Valid lengths are 9, 14, 19 and so on: four leading elements plus at least one complete
    // five-element group.
    if ((args.length < 9) || ((args.length - 4) % 5 != 0)) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, " + "selectOutputFromMarketBasedTimeWindowList received " + args
              .length + " " + "parameters, expecting at least 3 "
              + "( including method name ) followed by 5 values for each market ");
      return false;
    }

    final String micField = args[1].toUpperCase();
    String currentMessageMic = (String) data.getDataField(micField);
    final String timestampField = args[2].toUpperCase();
    // The timestamp must be stored as a String of digits. Another type fails the cast, and
    // non-digits fail parseLong; both are reported by process.
    Long epochTimeOfCurrentMessage = Long.parseLong((String) data.getDataField(timestampField));
    final String outputField = args[3].toUpperCase();

    // Each pass reads one group starting at index 4 + tupleOffset. The condition stops before a
    // group would run past the array.
    for (int tupleOffset = 0; 8 + tupleOffset < args.length; tupleOffset += 5) {
      final String mic = args[4 + tupleOffset].toUpperCase();
      final String timezone = args[5 + tupleOffset];
      final Integer startTime = Integer.parseInt(args[6 + tupleOffset].toUpperCase());
      final Integer endTime = Integer.parseInt(args[7 + tupleOffset].toUpperCase());
      final String outputString = args[8 + tupleOffset].toUpperCase();

      if (mic.equalsIgnoreCase(currentMessageMic)) {
        PRECISION customPrecision = precision;
        Object securityType = data.getData().get("SECURITYTYPE");

        // A security type of FI reads the epoch value as milliseconds whatever the global
        // precision is.
        if (securityType != null && securityType.toString().equals("FI")) {
          customPrecision = PRECISION.MILLISECOND;
        }
        // Converts the instant into the group's own zone, so each market is judged by its local
        // clock.
        ZonedDateTime dateTime = TimeUtils.getZonedDateTimeFromEpochLong(epochTimeOfCurrentMessage, customPrecision)
            .withZoneSameInstant(TimeZone.getTimeZone(timezone).toZoneId().normalized());

        // Encodes local time as a number, so 14:30 becomes 1430. This is then compared with start
        // and end values written the same way, such as 900 and 1630.
        Integer hhmmOfCurrentMessage = dateTime.getHour() * 100 + dateTime.getMinute();

        // Both bounds are exclusive, so 0900 itself does not match a 900-1630 window. A window
        // that crosses midnight, such as 2200-0200, can never match. The first matching group wins
        // and later groups are skipped.
        if (hhmmOfCurrentMessage > startTime && hhmmOfCurrentMessage < endTime) {
          data.setDataField(outputField, outputString);
          break;
        }
      }
    }
    // Succeeds even when no group matched, leaving the output field unchanged.
    return true;
  }

  /**
   * Arguments: output field, input field and an optional default. For example, with mappings {"1":
   * "BUY"}, an input of 1 writes "BUY".
   */
  public Boolean mapValuesWithDefault(DataEvent data, String... args) {
    if (!(args.length == 3 || args.length == 4)) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, mapValuesWithDefault received " + args.length + " "
              + "parameters, expecting 3 or 4 (including method name, " + "not including the list of mapped values).");
      return false;
    }

    final String outputField = args[1].toUpperCase();
    final String inputField = args[2].toUpperCase();
    String defaultValue = null;

    if (args.length == 4) {
      defaultValue = args[3];
    }

    Object inputValue = data.getDataField(inputField);
    // Looks up the value's text form. An absent input, or one not in the table, falls through to
    // the default, or leaves the output untouched when no default is configured.
    Object mappedValue = inputValue == null ? null : mappings.get(inputValue.toString());

    if (inputValue != null && mappedValue != null) {
      data.setDataField(outputField, mappedValue);
      return true;
    } else {
      if (defaultValue != null) {
        data.setDataField(outputField, defaultValue);
      }
      return true;
    }
  }

  /**
   * Strict mapping: an absent input or an unmapped value returns false without setting
   * LAST_EXCEPTION.
   */
  @Deprecated
  public Boolean mapValuesNoDefault(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, mapValuesNoDefault received " + args.length + " "
              + "parameters, expecting 3 (including method name, " + "not including the list of mapped values).");
      return false;
    }

    final String outputField = args[1].toUpperCase();
    final String inputField = args[2].toUpperCase();

    Object inputValue = data.getDataField(inputField);

    if (inputValue == null) {
      return false;
    }

    Object mappedValue = mappings.get(inputValue.toString());

    if (mappedValue == null) {
      return false;
    }

    data.setDataField(outputField, mappedValue);

    return true;
  }

  /**
   * Arguments: price field, symbol field, currency field, then optional regexes for symbols to
   * leave alone. Otherwise the price is multiplied by 100 and the currency set to GBX, whatever
   * currency the event carried.
   */
  public Boolean convertGBX(DataEvent data, String... args) {
    if (args.length < 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, convertGBX received " + args.length + " "
              + "parameters, expecting at least 4 (including method name).");
      return false;
    }

    final String priceInOutField = args[1].toUpperCase();
    final String symbolField = args[2].toUpperCase();

    final String currencyField = args[3].toUpperCase();

    Object inOutValue = data.getDataField(priceInOutField);
    Object symbolValue = data.getDataField(symbolField);

    if (inOutValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + priceInOutField + " does not contain any data doing convertGBX");
      return false;
    }

    if (symbolValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + symbolField + " does not contain any data doing convertGBX");
      return false;
    }

    // A symbol fully matching any exclusion regex ends the transform successfully with the price
    // unchanged.
    for (int candidateSymbolParameter = 4; candidateSymbolParameter < args.length; candidateSymbolParameter++) {
      if (symbolValue.toString().matches(args[candidateSymbolParameter])) {
        return true;
      }
    }

    // The price is rewritten as a String, so "2.5" becomes "250.0". A non-numeric price throws
    // NumberFormatException, which process reports.
    Double value = Double.valueOf(inOutValue.toString());
    data.setDataField(priceInOutField, Double.toString(value * 100.0));
    data.setDataField(currencyField, "GBX");
    return true;
  }

  /**
   * Arguments: price field, symbol field, currency field, currency regex, new currency code,
   * factor, then optional symbol exclusion regexes. A matching, non-excluded event has its price
   * scaled and its currency replaced.
   */
  public Boolean convertMatchingCurrencyByFactor(DataEvent data, String... args) {
    if (args.length < 7) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Incorrect configuration parameters, convertCurrencyFactor "
          + "received " + args.length + " parameters, expecting at least 7 (including method name).");
      return false;
    }

    final String priceInOutField = args[1].toUpperCase();
    final String symbolField = args[2].toUpperCase();
    final String currencyInOutField = args[3].toUpperCase();
    final String currencyMatches = args[4].toUpperCase();
    final String outCurrency = args[5].toUpperCase();
    final String factorString = args[6].toUpperCase();

    Double factor = 0d;

    Object inOutValue = data.getDataField(priceInOutField);
    Object symbolValue = data.getDataField(symbolField);

    if (inOutValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + priceInOutField + " does not contain any data doing convertCurrencyFactor");
      return false;
    }

    if (symbolValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + symbolField + " does not contain any data doing convertCurrencyFactor");
      return false;
    }

    Object currencyValue = data.getDataField(currencyInOutField);

    if (currencyValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + currencyValue + " does not contain any data doing convertCurrencyFactor");
      return false;
    }


    // The factor is parsed on every call, so a bad configuration shows up per event as a false
    // result.
    try {
      factor = Double.valueOf(factorString);
    } catch (NumberFormatException ex) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Config value " + factorString + " cannot be converted to a " +
              "double doing convertCurrencyFactor");
      return false;
    }

    // The currency must fully match the configured regex. Any other currency passes through
    // untouched with success.
    if (!currencyValue.toString().matches(currencyMatches)) {
      return true;
    }

    for (int candidateSymbolSubscript = 7; candidateSymbolSubscript < args.length; candidateSymbolSubscript++) {
      if (symbolValue.toString().matches(args[candidateSymbolSubscript])) {
        return true;
      }
    }

    // Unlike convertGBX, the scaled price is stored as a Double. A factor of 0.01 turns "250" into
    // 2.5 alongside the new currency code.
    Double value = Double.valueOf(inOutValue.toString());
    data.setDataField(priceInOutField, value * factor);
    data.setDataField(currencyInOutField, outCurrency);
    return true;
  }


  /**
   * Writes the literal only when the field is absent, so an existing value, even an empty string,
   * is kept.
   */
  public Boolean provideDefault(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, provideDefault received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }

    final String field = args[1].toUpperCase();
    final String value = args[2];

    if (data.getDataField(field) == null) {
      data.setDataField(field, value);
    }
    return true;
  }

  /**
   * Removes one trailing occurrence of a suffix if present. With token ".L", "ABC.L" becomes
   * "ABC", while "ABC" and "A.LB" are left as they are. A missing field is a failure.
   */
  public Boolean truncateIfPresent(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, truncateIfPresent received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }

    final String inOutField = args[1].toUpperCase();
    final String token = args[2];

    // The field must hold a String; any other type fails the cast and is reported by process.
    String fieldValue = (String) data.getDataField(inOutField);
    if (fieldValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Field " + inOutField + " does not contain any data doing truncateIfPresent");
      return false;
    } else {
      if (fieldValue.endsWith(token)) {
        data.setDataField(inOutField, fieldValue.substring(0, fieldValue.length() - token.length()));
      }
    }

    return true;
  }

  /**
   * Arguments: input field, output field, numeric factor. Both the value and the factor are parsed
   * as doubles, and the product is stored as a Double, so "4" with factor "0.5" gives 2.0.
   */
  public Boolean multiplyDouble(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, multiplyDouble received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }

    final String inField = args[1].toUpperCase();
    final String outField = args[2].toUpperCase();
    final String factor = args[3];

    Object fieldValue = data.getDataField(inField);

    if (fieldValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + inField + " does not " + "contain any data");
      return false;
    }

    Double value = Double.valueOf(fieldValue.toString());
    Double mult = Double.valueOf(factor);
    data.setDataField(outField, value * mult);
    return true;
  }

  /**
   * Removes every argument's upper-cased name from the data map, starting with index 0, so the
   * method name itself is also treated as a key. Absent keys are ignored, and the result is always
   * success.
   */
  public Boolean discard(DataEvent data, String... args) {
    for (String discardField : args) {
      data.getData().remove(discardField.toUpperCase());
    }
    return true;
  }

  /**
   * Arguments: output field, then two or more source fields. The text forms are appended in order
   * with no separator, so "AB" and 12 give "AB12".
   */
  public Boolean concatenateFields(DataEvent data, String... args) {
    if (args.length <= 2) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, concatenateFields received " + args.length + " "
              + "parameters, expecting at least 2 (including method name).");
      return false;
    }

    final String outputFieldName = args[1].toUpperCase();

    StringBuilder sbFieldAppender = new StringBuilder();

    for (int sub = 2; sub < args.length; sub++) {
      // Source names are looked up exactly as configured, not upper-cased. Any missing source
      // fails the whole transform before the output is written.
      Object subValue = data.getDataField(args[sub]);
      if (subValue == null) {
        data.setHeaderField(HeaderFields.LAST_EXCEPTION,
            "Field " + args[sub] + " does not contain data - all specified " + "fields are required for this transform "
                + "to complete.");
        return false;
      } else {
        sbFieldAppender.append(subValue);
      }
    }

    data.setDataField(outputFieldName, sbFieldAppender.toString());

    return true;
  }

  /**
   * Arguments: pairs of field name and expected value, followed by an output field and a literal.
   * The literal is written only when every pair matches. A missing or mismatching field ends with
   * success and no change.
   */
  public Boolean compareFieldsAndSetField(DataEvent data, String... args) {
    if (args.length < 5) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, concatenateFields received " + args.length + " "
                      + "parameters, expecting at least 5 (including method name).");
      return false;
    }

    StringBuilder sbFieldAppender = new StringBuilder();

    // Pairs start at index 1 and stop before the last two elements. With seven elements, the
    // checks are (1,2) and (3,4), and the output is args[5] set to args[6], with the output name
    // used as configured.
    for (int tempParamCounter = 1; tempParamCounter < args.length - 2; tempParamCounter += 2) {

      final String outputFieldName = args[tempParamCounter].toUpperCase();

      Object subValue = data.getDataField(outputFieldName);
      if (subValue == null) {
        return true;
      }
      try {
        // Values are compared as numbers when both sides parse, so "1.50" equals "1.5". If either
        // side is not numeric, the trimmed value must fully match the expected regex.
        if (Double.parseDouble(subValue.toString()) != Double.parseDouble(args[tempParamCounter + 1])) {
          return true;
        }
      } catch (Exception ex) {
        if (!subValue.toString().trim().matches(args[tempParamCounter + 1])) {
          return true;
        }
      }
    }
    data.setDataField(args[args.length - 2], args[args.length - 1]);
    return true;
  }

  /**
   * Arguments: source field, target field, zero-based index. The character is stored as a
   * Character, not a String, so "ABC" with index 1 gives 'B'.
   */
  public Boolean takeNthCharacterAsChar(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, takeNthCharacterAsChar received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }

    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();
    final Integer n = Integer.parseInt(args[3]);


    Object value = data.getDataField(fromField);
    // An absent, empty or too-short value is logged and rejected, so "AB" with index 2 fails.
    if (value == null || value.toString().equals("")|| n >= value.toString().length()) {
      logger.error("Field " + fromField + " does not contain any data doing takeNthCharacterAsChar or is " +
              "too short to take the nth character");
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromField + " does not "
              + "contain any data doing takeNthCharacterAsChar");
      return false;
    }

    data.setDataField(toField, value.toString().charAt(n));

    return true;
  }

  /**
   * Arguments: date field, time field, pattern, output field. The two values are joined with no
   * separator before parsing, so the pattern must cover both, for example "yyyyMMddHHmmss".
   */
  @Deprecated
  public Boolean formatTime(DataEvent data, String... args) {
    if (args.length != 5) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, formatTime received " + args.length + " "
                      + "parameters, expecting 5 (including method name).");
      return false;
    }
    final String dateField = args[1].toUpperCase();
    final String timeField = args[2].toUpperCase();
    final String formatValue = args[3];
    final String outputField = args[4].toUpperCase();


    Object dateValue = data.getDataField(dateField);
    Object timeValue = data.getDataField(timeField);

    if (dateValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + dateField + " does not contain any data");
      return false;
    }
    if (timeValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + timeField + " does not contain any data");
      return false;
    }
    if (formatValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + formatValue + " does not contain any data");
      return false;
    }

    String combinedDateTime = dateValue.toString() + timeValue.toString();

    // FI securities are always handled with millisecond precision
    PRECISION customPrecision = precision;
    Object securityType = data.getData().get("SECURITYTYPE");
    if (securityType != null && securityType.toString().equals("FI")) {
      customPrecision = PRECISION.MILLISECOND;
    }

    // The branch decides the unit of the stored epoch number. Any precision other than the two
    // handled here returns false without a LAST_EXCEPTION message.
    switch (customPrecision) {
      case MILLISECOND:
        // Millisecond path: the value is parsed in the configured zone and stored as epoch
        // milliseconds in a Long.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatValue);
        dateFormat.setTimeZone(this.timezone);
        try {
          Date time = dateFormat.parse(combinedDateTime);
          data.setDataField(outputField, time.getTime());
          return true;
        } catch (ParseException e) {
          data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Could not interpret value " +
                  combinedDateTime + " as a timestamp in " + formatValue + " format");
          return false;
        }
      // Microsecond path: text containing a fractional part is first passed through TimeUtils
      // padding, so that it matches the pattern's fraction digits.
      case MICROSECOND:
        if (combinedDateTime.contains("."))
          combinedDateTime = TimeUtils.paddingNanosecondZeros(combinedDateTime);

        DateTimeFormatter inputDateTimeFormatter = new DateTimeFormatterBuilder()
                .appendPattern(formatValue).toFormatter()
                .withZone(this.timezone.toZoneId().normalized());

        ZonedDateTime zonedDateTime = ZonedDateTime.parse(combinedDateTime, inputDateTimeFormatter);
        //convert to micro second epoch timestamp, which dates from 01 January, 1970.
        String nanoSeconds = TimeUtils.paddingZerosFromLeft(zonedDateTime.getNano(), TimeUtils.NANOSECOND_DIGITS);
        // Joins epoch seconds with the nine-digit nanosecond text and divides by 1000. Seconds 100
        // with nanos 123456789 give "100123456789", which becomes 100123456 microseconds.
        String epochString = String.valueOf(zonedDateTime.toEpochSecond()) + nanoSeconds;
        data.setDataField(outputField, Long.parseLong(epochString) / 1000);
        break;
      default:
        return false;
    }

    return true;
  }

  /**
   * Arguments: input field, output field, offset. The input must already be a Long; a String or
   * other type fails the cast, and that failure is caught like a bad offset.
   */
  @Deprecated
  public Boolean addOffsetToLongNumber(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, addOffsetToLongNumber received " + args.length + " "
                      + "parameters, expecting 4 (including method name).");
      return false;
    }
    final String inputField = args[1].toUpperCase();
    final String outputField = args[2].toUpperCase();


    Long offset = 0L;
    try {
      offset = Long.parseLong(args[3]);

      Long outputValue = offset + (Long)data.getData().get(inputField);

      data.getData().put(outputField, outputValue);
      return true;
    } catch (Exception e) {
      data.getHeader().put(HeaderFields.LAST_EXCEPTION , "Exception trying to  addOffsetToLongNumber " +
              ", its likely that input arguments are not a parsable long number ");
      return false;
    }
  }

  /**
   * Kept for older configurations; it passes the same arguments to epochToString.
   */
  @Deprecated
  public Boolean convertEpochTimeToString(DataEvent data, String... args) {
    return epochToString(data, args);
  }

  /**
   * Kept for older configurations; it passes the same arguments to stringToEpoch.
   */
  @Deprecated
  public Boolean handleISOTime(DataEvent data, String... args) {
    return stringToEpoch(data, args);
  }
  /**
   * Kept for older configurations; identical to handleISOTime.
   */
  @Deprecated
  public Boolean handleISOTimeLegacy(DataEvent data, String... args) {
    return stringToEpoch(data, args);
  }
  /**
   * Arguments: source field, target field, DateTimeFormatter pattern. Formats a ZonedDateTime in
   * the configured zone; an absent source is skipped with success.
   */
  public Boolean dateToString(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, dateToStringIfPresent received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }

    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();
    final String dateFormat = args[3];

    Object value = data.getDataField(fromField);
    if (value == null) {
      return true; //need to consume null values
    }

    // The value must be a ZonedDateTime, as stored by stringToDate or epochToDate. Other types
    // fail this cast outside the try and are reported by process.
    ZonedDateTime date = (ZonedDateTime) value;

    try {
      // withZone shifts the instant into the configured zone before formatting. An invalid pattern
      // is caught below as a failure.
      String outputValue = DateTimeFormatter.ofPattern(dateFormat).withZone(this.timezone.toZoneId().normalized()).format(date);
      data.setDataField(toField, outputValue);
      return true;
    } catch (Exception e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Cannot convert microsecond Date field of type " + value
          .getClass() + " value '" + value + "' to a meaningful string " + "using the date format '" + dateFormat + "'");
      return false;
    }
  }

  /**
   * Kept for older configurations; identical to dateToString.
   */
  @Deprecated
  public Boolean dateToStringIfPresent(DataEvent data, String... args) {
    return dateToString(data,args);
  }
  /**
   * Arguments: text field, pattern, output field. Parses the text in the configured zone through
   * TimeUtils and stores the epoch number at the event's precision. This is one step equal to
   * stringToDate followed by dateToEpoch.
   */
  public Boolean stringToEpoch(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, handleISOTime received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }
    final String dateTimeField = args[1].toUpperCase();
    final String formatValue = args[2];
    final String outputField = args[3].toUpperCase();

    Object dateTimeValue = data.getData().get(dateTimeField);
    // A missing text value is a failure here; handleISOTimeIfPresent screens out empty values
    // before reaching this method.
    if (dateTimeValue == null || formatValue == null) {
      data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + dateTimeField + " with value '" + dateTimeValue +
          "' or the format '" + formatValue + "' are not valid");
      return false;
    }
    try {
      ZonedDateTime dateTime = TimeUtils
              .getZonedDateTimeFromString(dateTimeValue.toString(), formatValue, this.timezone.toZoneId().normalized());
      PRECISION customPrecision = precision;
      Object securityType = data.getData().get("SECURITYTYPE");
      if (securityType != null && securityType.toString().equals("FI")) {
        customPrecision = PRECISION.MILLISECOND;
      }
      data.setDataField(outputField, TimeUtils.getEpochLongFromDate(dateTime, customPrecision));
    } catch (DateTimeException e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Same arguments as stringToEpoch. Values that are absent, blank or the text "NULL" in any case
   * count as success with nothing written.
   */
  @Deprecated
  public Boolean handleISOTimeIfPresent(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, handleISOTimeIfPresent received " + args.length + " "
                      + "parameters, expecting 4 (including method name).");
      return false;
    }
    final String dateTimeField = args[1].toUpperCase();
    final String formatValue = args[2];
    final String outputField = args[3].toUpperCase();

    Object dateTimeValue = data.getData().get(dateTimeField);
    if (dateTimeValue == null
            || dateTimeValue.toString().trim().length() == 0
            || dateTimeValue.toString().trim().equalsIgnoreCase("NULL")) {
      return true;
    }

    // Goes through handleISOTime, which in turn calls stringToEpoch with the same argument array.
    return handleISOTime(data, args);
  }

  /**
   * Arguments: source field, target field. The source must hold a ZonedDateTime, which is
   * converted to an epoch number at the event's precision, milliseconds for FI.
   */
  public Boolean dateToEpoch(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, dateToEpoch received " + args.length + " "
              + "parameters, expecting 3 (including method name).");
      return false;
    }

    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();


    Object dateObject = data.getData().get(fromField);

    if (dateObject == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromField + " does not contain "
          + "any data doing convertDateToEpochString");
      return false;
    }

    // FI securities are always handled with millisecond precision
    PRECISION customPrecision = precision;
    Object securityType = data.getData().get("SECURITYTYPE");
    if (securityType != null && securityType.toString().equals("FI")) {
      customPrecision = PRECISION.MILLISECOND;
    }
    try {
      data.setDataField(toField, TimeUtils.getEpochLongFromDate((ZonedDateTime) dateObject, customPrecision));
    } catch (DateTimeException e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Kept for older configurations; identical to dateToEpoch.
   */
  @Deprecated
  public Boolean convertDateToEpochString(DataEvent data, String... args) {
    return dateToEpoch(data, args);
  }

  /**
   * Arguments: epoch field, output field, pattern. Formats the stored epoch number as text in the
   * configured zone, reading it as milliseconds for FI and at the global precision otherwise.
   */
  public Boolean epochToString(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, epochToString received " + args.length + " "
              + "parameters, expecting 4 (including method name).");
      return false;
    }
    final String inputField = args[1].toUpperCase();
    final String outputField = args[2].toUpperCase();
    final String outputDateFormat = args[3];

    if (inputField == null || outputDateFormat == null) {
      data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + inputField + "' or the format '" + outputDateFormat +
          "' are not valid");
      return false;
    }
    // The value must be a Long or absent; a numeric String fails the cast and is reported by
    // process.
    Long epochTime  = (Long) data.getData().get(inputField);

    // FI securities are always handled with millisecond precision
    PRECISION customPrecision = precision;
    Object securityType = data.getData().get("SECURITYTYPE");
    if (securityType != null && securityType.toString().equals("FI")) {
      customPrecision = PRECISION.MILLISECOND;
    }
    try {
      data.getData().put(outputField, TimeUtils.getStringFromEpochLong(epochTime, outputDateFormat,
              customPrecision, this.timezone.toZoneId().normalized()));
    } catch (DateTimeException e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Arguments: source field, target field. Turns a Long epoch value into a ZonedDateTime at the
   * event's precision, so dateToString can format it afterwards.
   */
  public Boolean epochToDate(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
          "Incorrect configuration parameters, epochToDate received " + args.length
              + " parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    if (fromField == null || toField == null) {
      data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field: " + fromField +
              "' or outField: '" + toField + "' are not valid");
      return false;
    }

    // This cast sits outside the try, so a non-Long value is reported by process rather than by
    // the catch below.
    Long epochTime  = (Long) data.getDataField(fromField);

    PRECISION customPrecision = precision;
    Object securityType = data.getData().get("SECURITYTYPE");
    if (securityType != null && securityType.toString().equals("FI")) {
      customPrecision = PRECISION.MILLISECOND;
    }

    try {
      data.setDataField(toField, TimeUtils.getZonedDateTimeFromEpochLong(epochTime, customPrecision));
    } catch (Exception e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Arguments: text field, pattern, output field. Stores a ZonedDateTime parsed in the configured
   * zone, which dateToEpoch or dateToString can use later. A missing text value is a failure.
   */
  public Boolean stringToDate(DataEvent data, String... args) {
    if (args.length != 4) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, stringToDate received " + args
              .length + " " + "parameters, expecting 4 (including method name).");
      return false;
    }
    final String dateField = args[1].toUpperCase();
    final String formatValue = args[2];
    final String outputField = args[3].toUpperCase();

    Object dateValue = data.getDataField(dateField);

    if (dateValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + dateField + " does not contain any data");
      return false;
    }

    if (formatValue == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + formatValue + " does not contain any data");
      return false;
    }

    if (outputField == null) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + outputField + " does not contain any data");
      return false;
    }

    try {
      data.setDataField(outputField,
              TimeUtils.getZonedDateTimeFromString(dateValue.toString(), formatValue, this.timezone.toZoneId().normalized()));
    } catch (DateTimeException e) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION, e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Copies a value to another field when it exists, leaving the source in place. An absent source,
   * or the same field named twice, succeeds with no change.
   */
  public Boolean copyFieldValueIfPresent(DataEvent data, String... args) {
    if (args.length != 3) {
      data.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Incorrect configuration parameters, copyFieldValueIfPresent received " + args.length + " "
                      + "parameters, expecting 3 (including method name).");
      return false;
    }
    final String fromField = args[1].toUpperCase();
    final String toField = args[2].toUpperCase();

    Object value = data.getDataField(fromField);

    if (fromField.equalsIgnoreCase(toField)) {
      return true;
    }

    if (value == null) {
      return true;
    }

    data.setDataField(toField, value);

    return true;
  }

  /**
   * Reports the name of the resolved transform method. That method exists only after
   * setTransformMethod or a first process call.
   */
  @Override
  public String toString() {
    return transformMethod.getName();
  }
}
