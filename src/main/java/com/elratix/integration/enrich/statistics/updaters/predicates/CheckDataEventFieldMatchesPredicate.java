package com.elratix.integration.enrich.statistics.updaters.predicates;

import com.google.common.base.Predicate;
import com.elratix.integration.data.DataEvent;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckDataEventFieldMatchesPredicate implements Predicate<DataEvent>, Serializable {

	private static final Logger LOGGER =
			LogManager.getLogger(CheckDataEventFieldMatchesPredicate.class);

	private final boolean defaultValue;
	private final String targetField;
	private final String expectedValue;

	public CheckDataEventFieldMatchesPredicate(boolean defaultValue, String targetField, String expectedValue) {
		this.defaultValue = defaultValue;
		this.targetField = targetField;
		this.expectedValue = expectedValue;
	}

	@Override
	public boolean apply(DataEvent input) {
		Object targetValue = input.getDataField(targetField);
		if(targetValue == null) {
			// A missing field is logged, and the default value is returned.
			LOGGER.warn(String.format("Predicate unable to find value for target \"%s\"", targetField));
			return defaultValue;
		}
		// A present field is compared by its String.valueOf text; defaultValue applies only
		// when the field is missing.
		return expectedValue.equals(String.valueOf(targetValue));
	}

}
