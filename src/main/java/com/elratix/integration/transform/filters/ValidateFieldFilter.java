/*
 * Validates each event against one configured check chosen by name, and reports failures through
 * the event itself. setArgs stores the arguments, with the check name in args[0]. On the first
 * process call that name is resolved by reflection and cached, and after that each event is passed
 * in along with the whole args array. A failing check writes its reason to the LAST_EXCEPTION
 * header and returns false. When enforce is off, process logs that reason as a warning and returns
 * true, so the event still flows on. setBusinessDay fills a per-venue date table that
 * isCurrentBusinessDate reads.
 */
package com.elratix.integration.transform.filters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValidateFieldFilter implements DataEventFilter,Serializable {
	private Method	validateMethod;
	private String args[];
	private boolean enforce = true; //true = data mismatch is an error; false = just warn about it
	private static final Logger logger = LogManager.getLogger(ValidateFieldFilter.class);
	/**
	 * Maps a venue code, or "*" as the fallback entry, to the date string given to setBusinessDay.
	 * isCurrentBusinessDate compares that string verbatim with a yyyyMMdd string, so stored dates
	 * match only in that form.
	 */
	private Map<String, String> currentDateByMIC = new ConcurrentHashMap<String, String>();

	public void setEnforce(boolean enforce) {
		this.enforce = enforce;
	}

    /**
     * Needs args already set. The (DataEvent, String[]) signature matches the varargs checks, and
     * an unknown name raises IllegalArgumentException.
     */
    public void setValidateMethod() {
		String methodName = args[0];
		@SuppressWarnings("rawtypes")
		Class[] signature = { DataEvent.class, String[].class };
		try {
			validateMethod = ValidateFieldFilter.class.getDeclaredMethod(methodName, signature);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No such method as '"+methodName+"' is defined on validateFieldFilter");
		}
	}
	public void setArgs(String... args) {
		this.args = args;
	}
	@Override
	public boolean process(DataEvent payload) throws Exception {
		// The method is resolved lazily, so setArgs must run before the first event. Once a method
		// is cached, later setArgs calls change the arguments but not the chosen check.
		if (validateMethod == null) {
			setValidateMethod();
		}
		Boolean result = (Boolean)validateMethod.invoke(this, payload, args);
		// Only a false result is softened. With enforce on, false is returned and the reason stays
		// in LAST_EXCEPTION for the caller.
		if (!enforce && !result) {
			logger.warn("Data Quality Check Warning: " + payload.getHeaderField(HeaderFields.LAST_EXCEPTION) + " was generated on message " + payload.getHeaderField(HeaderFields.ORIGINATOR_ID) + " - message will still be processed.");
			return true; //ignore the mismatch if we aren't enforcing data quality checks
		}
		else {
			return result;
		}
	}

	
	public Boolean noOp(DataEvent data, String... args) {
		return true;
	}
	
	/**
	 * Field names are upper-cased before lookup, so a configured "price" reads key "PRICE". This
	 * overloads rather than overrides Object.equals, which is why the reflective lookup finds it.
	 * A missing field fails here, whereas notEquals accepts it.
	 */
	public Boolean equals(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		String constant = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+" is not populated, expecting value '" + constant + "'");
			return false;
		}
		if (!value.toString().equals(constant)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " has value '" + value + "', expecting value '" + constant + "'");
			return false;
		}
		return true;
	}
	
	public Boolean notEquals(DataEvent data, String... args) {	
		String fieldName = args[1].toUpperCase();
		String constant = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			//it is acceptable for this to be null
			return true;
		}
		if (value.toString().equals(constant)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " matches the illegal value '" + value + "'");
			return false;
		}
		return true;
	}
	
	
	public Boolean isSet(DataEvent data,  String... args) {
		String fieldName = args[1].toUpperCase();
		if (data.getData().get(fieldName) == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+ " must be set");
			return false;
		}
		return true;
	}
	
	public Boolean isNotSet(DataEvent data, String... args) {	
		String fieldName = args[1].toUpperCase();
		if (data.getData().get(fieldName) != null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+ " must NOT be set");
			return false;
		}
		return true;
	}
	
	public Boolean equalsIgnoreCase(DataEvent data,String... args) {
		String fieldName = args[1].toUpperCase();
		String constant = args[2];	
		Object value = data.getData().get(fieldName);
		if (value == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+" is not populated, expecting value '" + constant + "'");
			return false;
		}
		if (!value.toString().equalsIgnoreCase(constant)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " has value '" + value + "', expecting value '" + constant + "'");
			return false;
		}
		return true;
	}
	
	public Boolean notEqualsIgnoreCase(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		String constant = args[2];
 		Object value = data.getData().get(fieldName);
		if (value == null) {
			//no value is acceptable for this dq check
			return true;
		}
		if (value.toString().equalsIgnoreCase(constant)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " has value '" + value + "' which equals the excluded value '"+constant+"'");
			return false;
		}
		return true;
	}

	/**
	 * String.matches anchors both ends, so the whole value must match. For example, "AB12" fails
	 * "[A-Z]+" but passes "[A-Z]+\\d+". A missing field fails.
	 */
	public Boolean matches(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		String regex = args[2];
		Object value = data.getDataField(fieldName);
		if (value == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+" is not populated, expecting regex matching '" + regex + "'");
			return false;
		}
		if (!value.toString().matches(regex)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " has value '" + value + "', expecting regex matching '" + regex + "'");
			return false;
		}
		return true;
	}
	
	
	public Boolean notMatches(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		String regex = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			//no value is acceptable for this dq check
			return true;
		}
		if (value.toString().matches(regex)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " has value '" + value + "', which matches the excluded regex '" + regex+"'");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Absent fields pass; only a present value outside the pattern fails.
	 */
	public Boolean ifPresentMatches(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		String regex = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			//if the field isn't present, that is acceptable
			return true;
		}
		if (!value.toString().matches(regex)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+" is present with value '"+value+"', expecting regex matching '" + regex + "'");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Fails on null and on values whose trimmed text is empty, such as "   ".
	 */
	public Boolean notEmptyOrWhitespace(DataEvent data, String... args) {
		String fieldName = args[1].toUpperCase();
		Object value = data.getData().get(fieldName);
		
		if (value != null && value.toString().trim().length() != 0) {
			return true;
		}
		else {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " must have a valid, non-whitespace value.");
			return false;
		}
	}

	@Override
	public void setBusinessDay(String venue, String IsoDate) {
		currentDateByMIC.put(venue, IsoDate);
	}

	
	/**
	 * Takes the date for the given venue, falls back to the "*" entry, and fails if neither exists
	 * or the field is missing.
	 */
	public Boolean isCurrentBusinessDate(DataEvent data, String... args) {
		//args are [0] = methodName, [1] = fieldName, [2] = MIC or * for wildcard, [3] = dateFormat of the incoming field (will be converted to yyyyMMdd for comparison)
		String fieldName = args[1].toUpperCase();
		String market = args[2];
		String sourceDateFormat = args[3];
		Object value = data.getData().get(fieldName); 	
		if (value == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field "+fieldName+" should contain a business date, but appears to be empty");
			return false;
		}
		
		String currentDate = currentDateByMIC.get(market);
		if (currentDate == null) {
			currentDate = currentDateByMIC.get("*");
		}
		if (currentDate == null) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Cannot determine the current business date for '"+market+" or for the wildcard market '*' - please check a START_OF_DAY was sent. If we are recovering after a crash, this configuration requires that the input files are moved away, and a new START_OF_DAY message is created (or the old one unmarked as processed) to set the business date, before the client data files are moved back. So long as the data files are not renamed, any messages that were committed will not be resent, and any that were outstanding in the uncommitted batch will be marked as Possible Duplicates and resent.");
			return false;
		}
		String sourceDateString = value.toString();
		// String.matches treats the format as a regex, so only the exact text yyyyMMdd skips
		// conversion. Any other format is parsed and reformatted: for example, "dd/MM/yyyy" turns
		// a day/month/year value into year, month and day digits before comparing.
		if (!sourceDateFormat.matches("yyyyMMdd")) {
			try {
				DateFormat fromFormat = new SimpleDateFormat(sourceDateFormat);
				Date sourceDate = fromFormat.parse(sourceDateString);
				DateFormat toFormat = new SimpleDateFormat("yyyyMMdd");
				sourceDateString = toFormat.format(sourceDate);
			}
			catch (Exception e) {
				data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Cannot parse source date "+value+" using the date format '"+sourceDateFormat+"'");
				return false;
			}
		}
		if (!currentDate.equals(sourceDateString)) {
			data.getHeader().put(HeaderFields.LAST_EXCEPTION, "Field " + fieldName + " contains date '" + sourceDateString + "' which is not the current business date '" + currentDate + "'");		
			return false;
		}
		return true;
	}
	
	/**
	 * Fails when both fields are missing, or when both are set and equal by Object.equals. It
	 * passes when only one is set. Values of different types, such as a String "1" and an Integer
	 * 1, never count as equal here.
	 */
	public Boolean notFieldsEqual(DataEvent data, String... args) {
		String field1 = args[1].toUpperCase();
		String field2 = args[2].toUpperCase();
		Object value1 = data.getData().get(field1);
		Object value2 = data.getData().get(field2);
		if (value1 == null && value2 == null) {
			data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Fields "+field1+" and "+field2+" are both missing, at least one is expected to be set.");
			return false;
		}

		if (value1 != null && value2 != null) { //can't check for equality if one of them is null
			if (value1.equals(value2)) {
				data.setHeaderField(HeaderFields.LAST_EXCEPTION, "Fields " + field1 + " and " + field2 + " contain the same value '"+value1+"' which is not permitted.");
				return false;
			}
		}
		return true;

	}
	
		
	/**
	 * Reports the resolved check's method name, which is cached on the first process call.
	 */
	@Override
	public String toString() {
		return validateMethod.getName();
	}

}
