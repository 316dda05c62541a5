package com.elratix.integration.fixlifecycle;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.activemq.ActiveMQTransactionMonitor;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.file.FileTransactionMonitor;
import com.elratix.integration.util.DataEnum;
import com.elratix.integration.util.TimeUtils;
import com.elratix.integration.util.Util;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;
import org.apache.thrift.TFieldIdEnum;

/**
 * Common class that other output processors can inherit from in order to minimize effort in building a valid thrift FIX LifeCycle message.
 * 
 */
public abstract class FixLifeCycleEventGenerator {

	private static final Logger LOGGER = LogManager.getLogger(FixLifeCycleEventGenerator.class);
	/**
	 * Field types assignable to List skip the valueOf lookup; isAssignableFrom lets ArrayList or
	 * any other List subtype match.
	 */
	private static final Set<Class> NO_VALUEOF_METHOD_REQUIRED = Sets.<Class> newHashSet(List.class);
	private static final int MICROSECOND_RESOLUTION = 1000000;
	private static final int MILLISECOND_RESOLUTION = 1000;

	/**
	 * Read once at class load. Absent means MILLISECOND; any other value must name a PRECISION
	 * constant exactly, else valueOf throws and the class fails to initialize.
	 */
	private static final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ? DataEnum.PRECISION.MILLISECOND : DataEnum.PRECISION.valueOf(GlobalConfig
			.getProperty("global.redeye.precision"));

	public static final String TRANSACTTIME = "TRANSACTTIME";

	/**
	 * Daemon threads, so a pool that is never shut down does not keep the process from exiting.
	 */
	protected static ExecutorService newDaemonThreadPool(int threads)
	{
		return Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Waits for every send. False when an endpoint answers other than OK; the first failure is
	 * thrown only once all sends are done, so no send is still pending on return.
	 */
	protected static boolean allResponsesOk(List<Future<ProcessMessageResponse>> responses) throws Exception
	{
		boolean ok = true;
		Exception failure = null;
		for(Future<ProcessMessageResponse> future : responses)
		{
			try
			{
				if(future.get().getStatus() != ProcessMessageResponseStatus.OK)
					ok = false;
			}
			catch (Exception e)
			{
				if (failure == null)
					failure = e;
			}
		}
		if (failure != null)
			throw failure;
		return ok;
	}

	/**
	 * Both maps are per instance, filled by the subclass init and keyed by upper-cased thrift
	 * field names.
	 */
	protected final Map<String, Method> methodMap = new HashMap<>();

	protected final Map<String, TFieldIdEnum> outputFieldMap = new HashMap<>();

	// Shared by all generators
	protected static final AtomicLong uniqueID = new AtomicLong(1);

	private String dateTimeFieldName = TRANSACTTIME;

	public abstract void init();
	

	// Identity conversion registered as the valueOf method for nested thrift struct fields
	public Object dummy(Object v) {
		return v;
	}

	/**
	 * Takes a thrift base message and a data event and converts the event into a thrift event, using a set of conventions. Will dynamically
	 * populate at least some thrift fields using similar named event fields, will log at debug level for event fields that do not have a corresponding thrift field,
	 * and will throw exceptions for any event to thrift type conversion errors.
	 * 
	 * @param output A libthrift base object
	 * @param payload The data event payload
	 * @throws Exception Will throw exception for any conversion errors
	 */
	protected void baseProcess(TBase output, DataEvent payload) throws Exception {

		// Runs before the schema walk so the timestamp fields it writes are set before any field
		// is read.
		addTimeFields(payload);

		Object[] array = payload.getData().get_SCHEMA();

		for(int i = 0; i < array.length; i ++){
			final String originalCaseFieldName = array[i].toString();
			final String upperCaseFIELDNAME = originalCaseFieldName.toUpperCase();

			final Object v = payload.getData().get(originalCaseFieldName);
		

			// A null leaves the thrift field unset; it never clears one.
			if(v == null) { // Field is null
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(upperCaseFIELDNAME+" ("+i+") NULL ");
				}
				continue; // Do nothing with thrift
			}

			final TFieldIdEnum tfield = outputFieldMap.get(upperCaseFIELDNAME);

			if(tfield == null) {
				if (LOGGER.isDebugEnabled()) {
					// Field not specified in thrift
					LOGGER.debug("We were asked to set a "+v.getClass() + " field " + array[i] + " (as "+upperCaseFIELDNAME+") in our internal thrift message, but there is no such field. You can add a discard filter to remove these unwanted setter fields if you don't want to see these warnings.");
				}
				continue;
			}

			// Character values go through toString, so they take the same valueOf path as strings.
			if(v instanceof String || v instanceof Character ) {
				// If it's a string/character convert it with the cached valueOf method for this thrift field
				final Method typedSetter = methodMap.get(upperCaseFIELDNAME);

				if(typedSetter == null)
				{
					throw new IllegalArgumentException("INTERNAL ERROR: We were asked to set a field " + array[i] + " (as "+upperCaseFIELDNAME+") in our internal thrift message, but there is no type setter method. Please investigate.");
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(upperCaseFIELDNAME + " ("+i+") = String '"+v+"'");
				}

				// May fail if types don't match
				try {
					// invoke needs a static method; a converter failure such as
					// NumberFormatException from Integer.valueOf arrives wrapped in
					// InvocationTargetException.
					output.setFieldValue(outputFieldMap.get(upperCaseFIELDNAME), typedSetter.invoke(null,v.toString()));
				} catch(Exception e) {
					generateErrorMsg(array[i], upperCaseFIELDNAME, e);
				}
			} else if(v instanceof Date) {
				try {
					// Dates are passed as epoch milliseconds

					Date epochDate = (Date)v;
					long epochDateLong = epochDate.getTime();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(upperCaseFIELDNAME + " ("+i+") = Date '"+epochDateLong+"' ("+epochDate.toInstant().toString()+")");
					}

					// The target thrift field must take a long; any other type fails in
					// setFieldValue.
					output.setFieldValue(tfield, epochDateLong);
				} catch(Exception e) {
					generateErrorMsg(array[i], upperCaseFIELDNAME, e);
				}
			} else {
				try {
					// Just use the type specified in the event
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(upperCaseFIELDNAME + " ("+i+") = native "+v.getClass().getSimpleName()+"'"+v+"'");
					}
					// The event value must already be castable to the thrift field's Java type; no
					// conversion is attempted.
					output.setFieldValue(tfield, v);
				} catch(Exception e) {
					generateErrorMsg(array[i], upperCaseFIELDNAME, e);
				}
			}
		}
	}

	/**
	 * Acknowledges through the ActiveMQ monitor when FEED_CLIENT is non-empty, else through the
	 * file monitor when SOURCE_DESCRIPTION is; with neither only the state is set. Both headers
	 * must be String or null, since they are cast.
	 */
	void transactionComplete(DataEvent payload)
	{
		//Mark as processed
		payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);

		//Try and acknowledge upstream

		if(!Strings.isNullOrEmpty((String) payload.getHeaderField(HeaderFields.FEED_CLIENT)))
		{
			ActiveMQTransactionMonitor.transactionSent(payload);
		}
		else if(!Strings.isNullOrEmpty((String) payload.getHeaderField(HeaderFields.SOURCE_DESCRIPTION)))
		{
			FileTransactionMonitor.transactionSent(String.valueOf(payload.getHeaderField(HeaderFields.SOURCE_DESCRIPTION)));
		}
	}

	private void addTimeFields(DataEvent payload) {
		Object dateObject = payload.getDataField(dateTimeFieldName);
		if (dateObject instanceof ZonedDateTime) {
			// EVENTTYPE must be a non-null String here; a null throws NullPointerException from
			// the switch. Other event types get neither timestamp but still get the seconds and
			// nanos.
			switch ((String) payload.getDataField("EVENTTYPE")) {
				case "ORDER" :
				case "AMEND" :
				case "CANCEL" :
					// Always epoch milliseconds, whatever the configured precision.
					payload.setDataField("ORDERTIMESTAMP", ((ZonedDateTime) dateObject).toInstant().toEpochMilli());
					break;
				case "EXEC" :
				case "TRADE" :
				case "SWP" :
					payload.setDataField("TRADETIMESTAMP", ((ZonedDateTime) dateObject).toInstant().toEpochMilli());
					break;	
			}
			updateTimeFieldsFromZonedDateTime(payload, ((ZonedDateTime) dateObject).toInstant());
		} else {
			// Falls back from ORDERTIMESTAMP to TRADETIMESTAMP to TIMESTAMP; the first non-null
			// wins.
			boolean foundTimestamp = true;
			String fromField = "ORDERTIMESTAMP";
			Object o = payload.getData().get(fromField);
			if (o == null) {
				fromField = "TRADETIMESTAMP";
				o = payload.getData().get(fromField);
				if (o == null) {
					fromField = "TIMESTAMP";
					o = payload.getData().get(fromField);
					if (o == null) {
						foundTimestamp = false;
						LOGGER.warn("ORDERTIMESTAMP/TRADETIMESTAMP/TIMESTAMP fields not found will not pass the 'TimestampSeconds'/'MicrosecondPrecision' fields to StreamBase");
					}
				}

			}
			if (foundTimestamp) {
				// Accepts a Long or a numeric string; anything else throws NumberFormatException.
				Long epochTime = Long.parseLong(String.valueOf(o));	
				DataEnum.PRECISION customPrecision = precision;
				// Fixed income securities always use millisecond precision
				Object securityType = payload.getData().get("SECURITYTYPE");
				if(securityType != null) {
					if(securityType.toString().equals("FI")) {
						customPrecision = DataEnum.PRECISION.MILLISECOND;	
					}

				}
				updateTimeFields(epochTime, payload, customPrecision);
			}
		}

	}

	/**
	 * Sets the time fields from an epoch value of the given precision
	 * 
	 * @param epochtime
	 * @param payload
	 * @param precision
	 */
	private void updateTimeFields(Long epochtime, DataEvent payload, DataEnum.PRECISION precision) {
		updateTimeFieldsFromZonedDateTime(payload, TimeUtils.getZonedDateTimeFromEpochLong(epochtime, precision).toInstant());
	}

	/**
	 * Example: an instant 1000 seconds and 123456789 nanos past the epoch gives TIMESTAMPSECONDS
	 * 1000 and MICROSECONDPRECISION 123456789.
	 */
	private void updateTimeFieldsFromZonedDateTime(DataEvent payload, Instant t) {
		// updates time fields
		payload.setDataField("TimestampSeconds".toUpperCase(), t.getEpochSecond());
		payload.setDataField("MicrosecondPrecision".toUpperCase(), t.getNano()); // holds the nanosecond-of-second, not microseconds
	}

	/**
	 * Logs and rethrows the original exception, so the first bad field aborts the message while
	 * earlier fields stay set on output.
	 */
	private void generateErrorMsg(Object o, String upperCaseFIELDNAME, Exception e) throws Exception {
		final String errorStr = "We were asked to set a field " + o + " (as " + upperCaseFIELDNAME + ") in our internal thrift message, but there was an internal type error. Please check the source configuration.";
		LOGGER.error(errorStr,e);
		throw e;
	}

	/**
	 * Check whether we should look for a valueOf method for a particular class
	 * 
	 * @param clazz
	 * @return false if the class is assignable to one of the classes that need no valueOf method
	 */
	boolean isValueOfMethodRequired(Class clazz) {
		// e.g. ArrayList yields false, String yields true.
		for(Class superclazz : NO_VALUEOF_METHOD_REQUIRED) {
			if(superclazz.isAssignableFrom(clazz))
				return false;
		}
		return true;
	}

	/**
	 * Checks whether a valueOf method is required for a thrift field and registers it in methodMap if so
	 * 
	 * @param clazz
	 * @param fieldName
	 */
	@SuppressWarnings("rawtypes")
	void populateValueOfMethodMap(Class clazz, String fieldName) {
		try {
			// Primitives are not mapped to wrappers here; int.class has no valueOf and ends in
			// IllegalArgumentException.
			if(isValueOfMethodRequired(clazz)) {
				LOGGER.debug("Getting valueof method for class " + clazz);
				if(clazz == String.class) {
					methodMap.put(fieldName, Util.class.getDeclaredMethod("valueOfString", String.class));
				} else if (Arrays.asList(clazz.getInterfaces()).contains(TBase.class)) {
					methodMap.put(fieldName, FixLifeCycleEventGenerator.class.getDeclaredMethod("dummy", Object.class));
				} else {
					methodMap.put(fieldName, clazz.getDeclaredMethod("valueOf", String.class));
				}
			}
		} catch (NoSuchMethodException e) {
			LOGGER.fatal("ExecutionConverter may not work properly - internal error - please investigate", e);
			throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
		}
	}

	/** the generated thrift client */
	protected FixLifeCycleEventProcessorService.Iface listener=null;

	/**
	 * sets the thrift client used for communication
	 */
	public void setListener(FixLifeCycleEventProcessorService.Iface listener) {
		this.listener = listener;
	}

	/**
	 * Read by addTimeFields; a ZonedDateTime in this field takes priority over the epoch timestamp
	 * fields.
	 */
	public void setDateTimeFieldName(String dateTimeFieldName) {
		this.dateTimeFieldName = dateTimeFieldName;
	}

	/** the generated thrift clients */
	List<FixLifeCycleEventProcessorService.Iface> listenerList =null;

	/**
	 * sets the thrift clients used for communication
	 */
	public void setListenerList(List<FixLifeCycleEventProcessorService.Iface> listenerList) {
		this.listenerList = listenerList;
	}
}
