/*
 * Builds a thrift ControlMessage from each DataEvent and sends it to every CEP endpoint in
 * listenerList in parallel, or to the single listener when no list is set. init maps each
 * upper-cased ControlMessage field name to its field id and to a parse method. When a list is set,
 * it also creates a daemon pool and one CEPControlMsgProcessor per endpoint. process depends on
 * those maps, the pool and the processor list, so init must run first. process fills the message
 * through baseProcess, gives it a fresh id and submits it under the instance lock. It marks the
 * payload complete only on overall success.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class MultiCepV1ControlMessageConverter extends FixLifeCycleEventGenerator implements DataEventProcessor 
{
	private static final Logger logger = LogManager.getLogger(MultiCepV1ControlMessageConverter.class);
	/**
	 * Created in init only when listenerList is set; the single-listener path in process never
	 * touches it.
	 */
	private ExecutorService executorService;
	/**
	 * One reusable task per endpoint, in listenerList order, refilled with the current message and
	 * id before each submit.
	 */
	private List<CEPControlMsgProcessor> CEPControlMsgProcessorList  = new ArrayList<CEPControlMsgProcessor>();
	
	@Override
	public final void init()
	{
		// Every field of the generated struct gets a parse method here, keyed by the upper-cased
		// name, alongside its field id in outputFieldMap.
		for (com.elratix.generated.ControlMessage._Fields outputField: com.elratix.generated.ControlMessage._Fields.values())
		{
			Class outputClassType = null;
			try 
			{
				String thriftName = outputField.getFieldName();
				String thriftNameUPPERCASE = thriftName.toUpperCase();
				logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '" + thriftNameUPPERCASE + "')");
				// getField needs the field to be public on the generated class; a primitive type
				// is swapped for its wrapper so that a static valueOf(String) exists, e.g. int
				// becomes Integer and the field maps to Integer.valueOf.
				outputClassType = com.elratix.generated.ControlMessage.class.getField(thriftName).getType();
				if (outputClassType.isPrimitive())
					outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
				
				logger.debug("Getting valueof method for class " + outputClassType);
		    	//Need to handle the special cases here
		    	if (outputClassType == String.class)
		    		methodMap.put(thriftNameUPPERCASE, com.elratix.integration.util.Util.class.getDeclaredMethod("valueOfString", String.class));
		    	else 
		    		methodMap.put(thriftNameUPPERCASE, outputClassType.getDeclaredMethod("valueOf", String.class));
				
		    	outputFieldMap.put(thriftNameUPPERCASE, outputField);				
			} 
			catch (NoSuchFieldException e) 
			{
				// A failed lookup means the generated class and these mappings disagree; init
				// stops with an exception instead of going on to the remaining fields.
				logger.fatal("ControlMessages may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			}
			catch (NoSuchMethodException e) 
			{
				logger.fatal("ControlMessages may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			} 
		}
		if(listenerList != null)
		{
		// A repeated init shuts down the earlier pool before replacing it.
		if (executorService != null)
			executorService.shutdown();
		executorService = newDaemonThreadPool(3);
		for(FixLifeCycleEventProcessorService.Iface listener : listenerList)
		{
			CEPControlMsgProcessorList.add(new CEPControlMsgProcessor(listener));
		}
		}
	}

	
	// Sends one control message to a single CEP endpoint
	private class CEPControlMsgProcessor implements Callable<ProcessMessageResponse>
	{
		private FixLifeCycleEventProcessorService.Iface cepEndPoint;
		private ControlMessage msg = null;
		private long uid = 0;
		
		public void setMsgandID(ControlMessage msg, long uid)  
		{  
			this.msg = msg;    
			this.uid = uid;
		}
		
		public ControlMessage getandResetMsg() 
		{ 
			ControlMessage temp = msg;
			msg = null;
			return temp; 
		} 
		
		public long getandResetUID() 
		{ 
			long id = uid;
			uid = 0;
			return id; 
		} 
		
		CEPControlMsgProcessor(FixLifeCycleEventProcessorService.Iface listener)
		{
			this.cepEndPoint = listener;
		}
		
		@Override
		public ProcessMessageResponse call() throws Exception 
		{
    		// Both getters clear the stored values, so the task keeps no message or id once the
    		// call has read them.
    		return cepEndPoint.processControlMessage(getandResetUID(), getandResetMsg());
		}
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception 
	{
		ControlMessage output = new ControlMessage();
		baseProcess(output, payload);
		// Starts true and turns false on any failed response, so the payload is marked complete
		// only when every endpoint succeeds.
		Boolean cepSucess = true;
		try 
		{
			// Taken before the lock; every endpoint receives the same id for this message.
			long uid = uniqueID.getAndIncrement();
			// Serialises the set-and-submit of the shared processor objects across concurrent
			// process calls.
			synchronized(this)
			{
			if(listenerList != null)
			{
				List<Future<ProcessMessageResponse>> responseList = new ArrayList<Future<ProcessMessageResponse>>();
				for (CEPControlMsgProcessor controlMsgProcessor : CEPControlMsgProcessorList) 
				{
					controlMsgProcessor.setMsgandID(output, uid);
					Future<ProcessMessageResponse> future = executorService.submit(controlMsgProcessor);
					responseList.add(future);
				}
				// Success over the collected futures is decided by the base class's
				// allResponsesOk; a false result leaves PROCESSING_STATE unset and makes process
				// return false.
				if(!allResponsesOk(responseList))
					cepSucess = false;
			}
			
			else
			{
				// Without a listener list the message goes synchronously to the single listener,
				// which must then be set.
				ProcessMessageResponse response = listener.processControlMessage(uid, output);
				if(response.getStatus() != ProcessMessageResponseStatus.OK)
					cepSucess = false;
			}
			if(cepSucess)
				payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);
			}
		} 
		catch (TException e) 
		{
			// A thrift error from the synchronous listener call is rethrown as a RetryException.
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Control Message payload " + payload);
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1  Control Message processing");
		} 
		catch (Exception e) 
		{
			// A wrapped thrift exception requests a retry; other failures return false.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			// A TException thrown inside a pooled task surfaces wrapped in an ExecutionException,
			// because Future.get reports task failures that way.
			if (e instanceof ExecutionException && e.getCause() instanceof TException)
			{
				logger.error("There was a thrift exception '" + e.getCause().getMessage() + "' during processing of V1 Control Message payload " + payload);
				throw new RetryException("There was a thrift exception '" + e.getCause().getMessage() + "' during V1  Control Message processing");
			}
			// An interruption also ends here and returns false, after the interrupt flag has been
			// restored.
			logger.error("Failed!: ",e);
			return false;
		}
		return cepSucess;
	}
}
