/*
 * Converts each DataEvent into a thrift ControlMessage and sends it synchronously to one listener.
 * Field mappings are built lazily on the first process call rather than in init. initV2 runs once
 * under double-checked locking on the volatile initFlag. Each message then gets a fresh id and is
 * sent while holding the instance lock, and the transaction is completed under that same lock. A
 * thrift failure becomes a RetryException.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.util.Util;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class V1ControlMessageConverter extends FixLifeCycleEventGenerator implements DataEventProcessor, Serializable 
{
	private static final Logger logger = LogManager.getLogger(V1ControlMessageConverter.class);
	/**
	 * Set through setListener and used by process; it must be set before the first message
	 * arrives.
	 */
	protected FixLifeCycleEventProcessorService.Iface listener = null;
	/**
	 * Being transient, the flag reads false again after deserialization, so the mappings are
	 * rebuilt on the next process call.
	 */
	private transient volatile boolean initFlag = false;
	
	// Mappings are built lazily on first process() via initV2()
	@Override
	public final void init()
	{
	}
	
	public final void initV2()
	{
		// Each field's parse method is chosen by populateValueOfMethodRequired's counterpart
		// populateValueOfMethodMap in the base class; only a missing field can fail here.
		for (com.elratix.generated.ControlMessage._Fields outputField: com.elratix.generated.ControlMessage._Fields.values())
		{
			try 
			{
				String thriftName = outputField.getFieldName();
				String thriftNameUPPERCASE = thriftName.toUpperCase();
				logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '" + thriftNameUPPERCASE + "')");
				// getField requires a public field; primitives are boxed so that, e.g., an int
				// field is looked up as Integer.
				Class outputClassType = com.elratix.generated.ControlMessage.class.getField(thriftName).getType();
				if (outputClassType.isPrimitive())
					outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
				
				logger.debug("Getting valueof method for class " + outputClassType);
				populateValueOfMethodMap(outputClassType, thriftNameUPPERCASE);	
				
				outputFieldMap.put(thriftNameUPPERCASE, outputField);				
			} 
			catch (NoSuchFieldException e) 
			{
				logger.fatal("ControlMessages may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			}
		}
		// Set only after every field is mapped, so a reader that sees true through the volatile
		// flag also sees the completed maps.
		initFlag = true;
	}
	
	@Override
	public Object dummy(Object arg)
	{
		return arg;
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception 
	{
		// Unlocked fast path; the second check inside the lock stops two first-time callers from
		// both running initV2.
		if(!initFlag)
		{
			synchronized (this)
			{
				if(!initFlag)
					initV2();
			}
		}
		
		ControlMessage output = new ControlMessage();
		baseProcess(output, payload);
		try 
		{
			// The id is taken outside the lock; ids can therefore reach the listener out of order
			// when calls overlap.
			long uid = uniqueID.getAndIncrement();
			ProcessMessageResponse response;
			synchronized (this) 
			{
				response = listener.processControlMessage(uid, output);
				// Runs even when the response status is not OK; the status only decides the return
				// value.
				transactionComplete(payload);
			}
			return response.getStatus() == ProcessMessageResponseStatus.OK; 
		} 
		catch (TException e) 
		{
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Control payload " + payload);
			// A thrift failure skips transactionComplete and is rethrown as a RetryException.
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Control processing");
		}
	}

	
	@Override
	public void setListener( FixLifeCycleEventProcessorService.Iface listener) 
	{
		this.listener = listener;
	}

}
