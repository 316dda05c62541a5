/*
 * Runs one configured data-quality check per event, chosen by name through reflection, and only
 * reports problems: every check returns true, so events always pass on. setArgs must run first,
 * since it takes the check name from args[0] and resolves the method. process then invokes that
 * method with the event and the whole args array, so each check reads its own parameters from
 * args[1] onward. The equals, notEquals, isSet and isNotSet checks write errors to the class
 * logger. The three ifPresent checks put a warning into the shared loggingEvent and hand it to
 * dataQualityLoggerObject, which must be set before they run.
 */
package com.elratix.integration.transform.filters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogDataQualityFilter implements DataEventFilter {
	private Method	dataQualityLoggerMethod;
	private String args[];
    Logger logDataQualityFilterLogger = LogManager.getLogger(com.elratix.integration.transform.filters.LogDataQualityFilter.class);
    /**
     * One event is reused for every warning, and each warning overwrites its WARN_LOG field before
     * the event is passed on.
     */
    private DataEvent loggingEvent=new DataEvent();

    public DataEventProcessor getDataQualityLoggerObject() {
        return dataQualityLoggerObject;
    }

    public void setDataQualityLoggerObject(DataEventProcessor dataQualityLoggerObject) {
        this.dataQualityLoggerObject = dataQualityLoggerObject;
    }

    private DataEventProcessor dataQualityLoggerObject;


	public Method getDataQualityLoggerMethod() {
		return dataQualityLoggerMethod;
	}
	public void setDataQualityLoggerMethod(Method loggerMethod) {
		this.dataQualityLoggerMethod = loggerMethod;
	}
	
	/**
	 * Resolves the check once, here, rather than per event. The (DataEvent, String[]) signature
	 * matches the varargs checks below, so args {"isSet","ACCOUNT"} resolves isSet. An unknown
	 * name raises IllegalArgumentException.
	 */
	public void setArgs(String... args) {
		this.args = args;
		String methodName = args[0];
		@SuppressWarnings("rawtypes")
		Class[] signature = { DataEvent.class, String[].class };
		try {
			dataQualityLoggerMethod = LogDataQualityFilter.class.getDeclaredMethod(methodName, signature);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No such method as '"+methodName+"' is defined on logDataQualityFilter");
		}
	}
	@Override
	public boolean process(DataEvent payload) throws Exception {

		// The cast relies on every check returning Boolean; an exception thrown inside a check
		// reaches the caller wrapped in InvocationTargetException.
		return 	(Boolean)dataQualityLoggerMethod.invoke(this, payload, args);

	}

	
	public Boolean noOp(DataEvent data, String... args) {
		return true;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, which is why the reflective lookup by
	 * (DataEvent, String[]) finds it. A missing field and a mismatch are both logged, yet true is
	 * still returned.
	 */
	public Boolean equals(DataEvent data, String... args) {
		String fieldName = args[1];
		String constant = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			logDataQualityFilterLogger.error("Field "+fieldName+" is not populated, expecting value '" + constant + "'");
			return true;
		}
		if (!value.toString().equals(constant)) {
			logDataQualityFilterLogger.error("Field " + fieldName + " has value '" + value + "', expecting value '" + constant + "'");
		}
		return true;
	}
	
	public Boolean notEquals(DataEvent data, String... args) {	
		String fieldName = args[1];
		String constant = args[2];
		Object value = data.getData().get(fieldName);
		if (value == null) {
			//optional field - not an error
			return true;
		}
		if (value.toString().equals(constant)) {
			logDataQualityFilterLogger.error("Field " + fieldName + " has value '" + value + "' which is not allowed, should not be '" + constant + "'");
		}
		return true;
	}
	
	
	public Boolean isSet(DataEvent data,  String... args) {	
		String fieldName = args[1];
		if (data.getData().get(fieldName) == null) {
			logDataQualityFilterLogger.error("Field "+fieldName+ " must be set");
		}
		return true;
	}
	
	public Boolean isNotSet(DataEvent data, String... args) {	
		String fieldName = args[1];
		if (data.getData().get(fieldName) != null) {
			logDataQualityFilterLogger.error("Field "+fieldName+ " must NOT be set");
		}
		return true;
	}

    /**
     * The dependent field matters only when the key field equals keyFieldValue. With args
     * {name,"TYPE","X","REF"}, an event with TYPE "X" and REF "  " trims to empty and sends a
     * warning.
     */
    public Boolean ifPresentWithValueDependantFieldIsNotEmptyOrWhiteSpace(DataEvent data, String... args) throws Exception{
        String keyFieldName = args[1];
        String keyFieldValue = args[2];
        String dependentFieldName = args[3];
        // The stored key value is compared with Object.equals against a String, so it counts only
        // if it is an equal String.
        if(data.getDataField(keyFieldName)!=null && data.getDataField(keyFieldName).equals(keyFieldValue) )
        {
    if(data.getDataField(dependentFieldName)==null || "".equals(data.getDataField(dependentFieldName).toString().trim()))
    {
        loggingEvent.setDataField("WARN_LOG", "WARNING : "+keyFieldName+" is present and has value "+keyFieldValue+" yet "+dependentFieldName+ " is empty or null ");
        dataQualityLoggerObject.process(loggingEvent);
    }
        }

        return true;
    }

    public Boolean ifPresentWithValueEqualsDependantField(DataEvent data, String... args) throws Exception{
        String keyFieldName = args[1];
        String keyFieldValue = args[2];
        String dependentFieldName = args[3];
        String dependentFieldValue= args[4];

        if(data.getDataField(keyFieldName)!=null && data.getDataField(keyFieldName).equals(keyFieldValue) )
        {
            // The dependent value is trimmed first, so " 5 " counts as "5". A missing dependent
            // also warns.
            if(data.getDataField(dependentFieldName)==null || !dependentFieldValue.equals(data.getDataField(dependentFieldName).toString().trim()))
            {
                loggingEvent.setDataField("WARN_LOG", "WARNING : "+keyFieldName+" is present and has value "+keyFieldValue+" yet "+dependentFieldName+ " does not equal  "+dependentFieldValue);
                dataQualityLoggerObject.process(loggingEvent);
            }
        }

        return true;


    }

    public Boolean ifPresentWithValueNotEqualsDependantField(DataEvent data, String... args) throws Exception{
        String keyFieldName = args[1];
        String keyFieldValue = args[2];
        String dependentFieldName = args[3];
        String dependentFieldValue= args[4];

        if(data.getDataField(keyFieldName)!=null && data.getDataField(keyFieldName).equals(keyFieldValue) )
        {
            // A missing dependent never warns here; only a trimmed value equal to
            // dependentFieldValue does.
            if(data.getDataField(dependentFieldName)!=null && dependentFieldValue.equals(data.getDataField(dependentFieldName).toString().trim()))
            {
                loggingEvent.setDataField("WARN_LOG", "WARNING : "+keyFieldName+" is present and has value "+keyFieldValue+" yet "+dependentFieldName+ " equals  "+dependentFieldValue);
                dataQualityLoggerObject.process(loggingEvent);
            }
        }

        return true;


    }

    /**
     * This filter ignores business days.
     */
    @Override
    public void setBusinessDay(String market, String IsoDate) {

    }
}
