package com.elratix.integration.transform.filters;

import com.elratix.integration.data.DataEvent;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class EnrichFilter implements DataEventFilter {

	/**
	 * Static, so all instances share one counter, starting from 0 when the class is loaded.
	 */
	private static AtomicInteger sessionCounter = new AtomicInteger(0);
	private Method transformMethod;
	private String[] args;
	

	/**
	 * In this case args should contain only 2 parameters. The first is the name of a
	 * transform method declared in this class, and the second parameter must be the new field name.
	 * @param args
	 */
	public void setArgs(String... args){
		this.args= args;
		// args[0] picks the method. Every transform reads args[1], so fewer than two args fails
		// only when an event is processed.
		String methodName = args[0];
		Class[] signature = {DataEvent.class, String[].class};
		try{
			// The (DataEvent, String[]) signature matches the varargs methods below.
			// getDeclaredMethod searches only the runtime class, not its superclasses.
			transformMethod = this.getClass().getDeclaredMethod(methodName, signature);
		}catch(NoSuchMethodException e){
			throw new IllegalArgumentException("No such method as '" + methodName + "' is defined on EnrichFilter");
		}
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception {
		// The Boolean result is unboxed, so a null return would throw. Exceptions from the
		// transform arrive wrapped in InvocationTargetException.
		return (boolean) transformMethod.invoke(this, payload, args); 
	}

	public Boolean addUUID(DataEvent data, String...args){
		String targetField = args[1];
		data.setDataField(targetField, UUID.randomUUID());
		return true;
	}

	public Boolean addSessionUniqueCounter(DataEvent data, String...args){
		String targetField = args[1];
		data.setDataField(targetField, sessionCounter.getAndIncrement());
		return true;
	}

	public Boolean addPersistentUniqueCounter(DataEvent data, String...args){
		String targetField = args[1];
		data.setDataField(targetField, sessionCounter.getAndIncrement());
		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
		// not needed
	}
}
