/*
 * Builds a thrift V1OrderMsg from each DataEvent and delivers it to every CEP endpoint in
 * listenerList in parallel, or to the single listener when no list is set. init reflects over the
 * V1OrderMsg fields to fill the upper-cased name maps used by baseProcess. When a list exists,
 * init also creates a daemon pool and one CEPOrderprocessor per endpoint. process builds the
 * order, gives it one fresh id and submits one task per endpoint under the instance lock. It sets
 * PROCESSING_COMPLETE only when the result is OK. Thrift failures become RetryException and other
 * failures return false.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1OrderMsg;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;

public class MultiCepV1OrderConverter extends FixLifeCycleEventGenerator implements DataEventProcessor 
{
	private static final Logger logger = LogManager.getLogger(MultiCepV1OrderConverter.class);
	private ExecutorService executorService;
	/**
	 * One task object per endpoint, reused by every process call; holds the order only between
	 * submit and call.
	 */
	private List<CEPOrderprocessor> CEPOrderprocessorList  = new ArrayList<CEPOrderprocessor>();
	
	@Override
	public final void init()
	{
		// Every field is registered in outputFieldMap, but a parse method is stored only when
		// isValueOfMethodRequired accepts the field's type.
		for (com.elratix.generated.V1OrderMsg._Fields outputField: com.elratix.generated.V1OrderMsg._Fields.values())
		{
			Class outputClassType = null;
			try 
			{
				String thriftName = outputField.getFieldName();
				String thriftNameUPPERCASE = thriftName.toUpperCase();
				logger.debug("Getting field for " + thriftName);
				// The field must be public on the generated class; a primitive type is replaced by
				// its wrapper so that, for example, a long field resolves Long.valueOf(String).
				outputClassType = com.elratix.generated.V1OrderMsg.class.getField(thriftName).getType();
				if (outputClassType.isPrimitive())
					outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
				
				if (isValueOfMethodRequired(outputClassType))
				{
					logger.debug("Getting valueof method for class " + outputClassType);
			    	//Need to handle the special cases here
			    	if (outputClassType == String.class)
			    		methodMap.put(thriftNameUPPERCASE, com.elratix.integration.util.Util.class.getDeclaredMethod("valueOfString", String.class));
			    	else if (Arrays.asList(outputClassType.getInterfaces()).contains(TBase.class))
			    		methodMap.put(thriftNameUPPERCASE, V1OrderConverter.class.getDeclaredMethod("dummy", Object.class));
			    	else 
			    		methodMap.put(thriftNameUPPERCASE, outputClassType.getDeclaredMethod("valueOf", String.class));
				}
		    	outputFieldMap.put(thriftNameUPPERCASE, outputField);				
			} 
			catch (NoSuchFieldException e) 
			{
				// Reflection failures stop init with an IllegalArgumentException rather than
				// leaving some fields unmapped.
				logger.fatal("OrderConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			}
			catch (NoSuchMethodException e) 
			{
				logger.fatal("OrderConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			} 
		}
		if(listenerList != null)
		{
		// Re-running init shuts down the previous pool before creating a new one.
		if (executorService != null)
			executorService.shutdown();
		executorService = newDaemonThreadPool(3);
		for(FixLifeCycleEventProcessorService.Iface listener : listenerList)
		{
			CEPOrderprocessorList.add(new CEPOrderprocessor(listener));
		}
		}
	}
	
	@Override
	public Object dummy(Object arg)
	{
		// Returns its argument unchanged.
		return arg;
	}
	
	// Sends one order message to a single CEP endpoint
	private class CEPOrderprocessor implements Callable<ProcessMessageResponse>
	{
		private FixLifeCycleEventProcessorService.Iface cepEndPoint;
		private V1OrderMsg order = null;
		private long uid = 0;
		
		public void setOrderandID(V1OrderMsg order, long uid)  
		{  
			this.order = order;    
			this.uid = uid;
		}
		
		public V1OrderMsg getandResetOrder() 
		{ 
			V1OrderMsg temp = order;
			order = null;
			return temp; 
		} 
		
		public long getandResetUID() 
		{ 
			long id = uid;
			uid = 0;
			return id; 
		} 
		
		CEPOrderprocessor(FixLifeCycleEventProcessorService.Iface listener)
		{
			this.cepEndPoint = listener;
		}
		
		@Override
		public ProcessMessageResponse call() throws Exception 
		{
    		// Reading through the reset getters clears this task's order and id as the call
    		// starts.
    		return cepEndPoint.processV1OrderMessage(getandResetUID(), getandResetOrder());
		}
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception 
	{
		V1OrderMsg output = new V1OrderMsg();
		baseProcess(output, payload);
		// Remains true only if the parallel results or the single response are all OK.
		Boolean cepSucess = true;
		try 
		{
			// The id is drawn once, so every endpoint sees the same id for this order.
			long uid = uniqueID.getAndIncrement();
			synchronized(this)
			{
			// With a listener list, each processor is loaded and submitted; the lock keeps other
			// process calls from reloading the same processors during this sequence.
			if(listenerList != null)
			{
				List<Future<ProcessMessageResponse>> responseList = new ArrayList<Future<ProcessMessageResponse>>();
				for (CEPOrderprocessor orderProcessor : CEPOrderprocessorList) 
				{
					orderProcessor.setOrderandID(output, uid);
					Future<ProcessMessageResponse> future = executorService.submit(orderProcessor);
					responseList.add(future);
				}
				// The base class's allResponsesOk judges the futures; a false result means no
				// PROCESSING_COMPLETE header and a false return.
				if(!allResponsesOk(responseList))
					cepSucess = false;
			}
			
			else
			{
				// Single-listener path: the call is synchronous and only an OK status counts as
				// success.
				ProcessMessageResponse response = listener.processV1OrderMessage(uid, output);
				if(response.getStatus() != ProcessMessageResponseStatus.OK)
					cepSucess = false;
			}
			if(cepSucess)
				payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);
			}
		} 
		catch (TException e) 
		{
			// A direct thrift failure asks the caller to retry via RetryException.
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Order payload " + payload);
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Order processing");
		} 
		catch (Exception e) 
		{
			// A wrapped thrift exception requests a retry; other failures return false.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			// Failures inside pooled tasks arrive as ExecutionException; only a TException cause
			// triggers a retry.
			if (e instanceof ExecutionException && e.getCause() instanceof TException)
			{
				logger.error("There was a thrift exception '" + e.getCause().getMessage() + "' during processing of V1 Order payload " + payload);
				throw new RetryException("There was a thrift exception '" + e.getCause().getMessage() + "' during V1 Order processing");
			}
			// All remaining errors, interruption included, are logged and answered with false.
			logger.error("Failed!: ",e);
			return false;
		}
		return cepSucess;
	}
}
