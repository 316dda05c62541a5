/*
 * Turns each DataEvent into a thrift V1ExecutionMsg and sends it to each CEP endpoint in
 * listenerList in parallel, or to the single listener otherwise. init prepares the upper-cased
 * field maps from the generated class and, with a listener list, a daemon pool plus one
 * CEPExecProcessor per endpoint. process fills the message with baseProcess and assigns one id.
 * Under the instance lock it submits the message to each endpoint and sets PROCESSING_COMPLETE on
 * overall success. Errors fall into three outcomes. A TException, direct or wrapped, throws
 * RetryException, as does an interruption. Anything else returns false.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1ExecutionMsg;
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

public class MultipleCepV1ExecutionConverter  extends FixLifeCycleEventGenerator implements DataEventProcessor 
{
	private static final Logger logger = LogManager.getLogger(MultipleCepV1ExecutionConverter.class);
	private ExecutorService executorService;
	/**
	 * Holds one reusable task per endpoint; each process call reloads every task with the current
	 * execution and id before submitting it.
	 */
	private List<CEPExecProcessor> CePExecProcessorList = new ArrayList<CEPExecProcessor>();
	
	@Override
	public final void init()
	{
		// Fields whose type isValueOfMethodRequired rejects still go into outputFieldMap, just
		// without an entry in methodMap.
		for (com.elratix.generated.V1ExecutionMsg._Fields outputField: com.elratix.generated.V1ExecutionMsg._Fields.values())
		{
			Class outputClassType = null;
			try 
			{
				String thriftName = outputField.getFieldName();
				String thriftNameUPPERCASE = thriftName.toUpperCase();
				logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '" + thriftNameUPPERCASE + "')");
				// getField resolves only public fields; primitives become wrappers so a static
				// valueOf(String) can be found, e.g. double becomes Double and Double.valueOf.
				outputClassType = com.elratix.generated.V1ExecutionMsg.class.getField(thriftName).getType();
				if (outputClassType.isPrimitive())
					outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
				
				if (isValueOfMethodRequired(outputClassType))
				{
					logger.debug("Getting valueof method for class " + outputClassType);
			    	//Need to handle the special cases here
			    	if (outputClassType == String.class)
			    		methodMap.put(thriftNameUPPERCASE, com.elratix.integration.util.Util.class.getDeclaredMethod("valueOfString", String.class));
			    	else if (Arrays.asList(outputClassType.getInterfaces()).contains(TBase.class))
			    		methodMap.put(thriftNameUPPERCASE, V1ExecutionConverter.class.getDeclaredMethod("dummy", Object.class));
			    	else 
			    		methodMap.put(thriftNameUPPERCASE, outputClassType.getDeclaredMethod("valueOf", String.class));
				}
		
		    	outputFieldMap.put(thriftNameUPPERCASE, outputField);				
			} 
			catch (NoSuchFieldException e) 
			{
				// A missing field or method aborts init, signalling that the thrift bindings and
				// these mappings disagree.
				logger.fatal("ExecutionConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			}
			catch (NoSuchMethodException e) 
			{
				logger.fatal("ExecutionConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			} 
		}
		if(listenerList != null)
		{
			// Any pool from an earlier init is shut down before the new one replaces it.
			if (executorService != null)
				executorService.shutdown();
			executorService = newDaemonThreadPool(3);
			for(FixLifeCycleEventProcessorService.Iface listener : listenerList)
			{
				CePExecProcessorList.add(new CEPExecProcessor(listener));
			}
		}
	} 

	@Override
	public Object dummy(Object arg)
	{
		// Hands back its argument unchanged.
		return arg;
	}

	// Sends one execution message to a single CEP endpoint
	private class CEPExecProcessor implements Callable<ProcessMessageResponse>
	{
		private FixLifeCycleEventProcessorService.Iface cepEndPoint;
		private V1ExecutionMsg exec = null;
		private long uid = 0;
		
		public void setExecutionandID(V1ExecutionMsg exec, long uid)  
		{  
			this.exec = exec;    
			this.uid = uid;
		}
		
		public V1ExecutionMsg getandResetExec() 
		{ 
			V1ExecutionMsg temp = exec;
			exec = null;
			return temp; 
		} 
		
		public long getandResetUID() 
		{ 
			long id = uid;
			uid = 0;
			return id; 
		} 
		
		CEPExecProcessor(FixLifeCycleEventProcessorService.Iface listener)
		{
			this.cepEndPoint = listener;
		}
		
		@Override
		public ProcessMessageResponse call() throws Exception 
		{
    		// The reset getters leave the task empty once the call has read the execution and id.
    		return cepEndPoint.processV1ExecutionMessage(getandResetUID(), getandResetExec());
		}
	}



	@Override
	public boolean process(DataEvent payload) throws Exception 
	{

		V1ExecutionMsg output = new V1ExecutionMsg();
		baseProcess(output, payload);
		// Becomes false on any rejected response; the header is written and true returned only
		// while it stays true.
		Boolean cepSucess = true;
		try 
		{
			// One id per execution, shared by all endpoints and drawn before the lock.
			long uid = uniqueID.getAndIncrement();
			// The lock covers loading, submitting and the result check, so concurrent process
			// calls do not interleave writes to the shared processors.
			synchronized(this)
			{
				if(listenerList != null)
				{
					List<Future<ProcessMessageResponse>> responseList = new ArrayList<Future<ProcessMessageResponse>>();
					for (CEPExecProcessor cePExecProcessor : CePExecProcessorList) 
					{
						cePExecProcessor.setExecutionandID(output, uid);
						Future<ProcessMessageResponse> future = executorService.submit(cePExecProcessor);
						responseList.add(future);
					}
					// allResponsesOk in the base class evaluates the futures; a false result skips
					// PROCESSING_COMPLETE and leads to a false return.
					if(!allResponsesOk(responseList))
						cepSucess = false;
				}
				else
				{
					// Single-listener path, used when listenerList is null: one synchronous call
					// whose status must be OK.
					ProcessMessageResponse response = listener.processV1ExecutionMessage(uid, output);
					if(response.getStatus() != ProcessMessageResponseStatus.OK)
						cepSucess = false;
				}
				if(cepSucess)
					payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);
			}	
		} 
		catch (TException e) 
		{
			// A thrift failure on the direct call is turned into a RetryException.
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Execution payload " + payload);
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Execution processing");
		} 
		catch (ExecutionException e) 
		{
			// A thrift error from a parallel endpoint requests a retry; other failures return false.
			if (e.getCause() instanceof TException)
			{
				logger.error("There was a thrift exception '" + e.getCause().getMessage() + "' during processing of V1 Execution payload " + payload);
				throw new RetryException("There was a thrift exception '" + e.getCause().getMessage() + "' during V1 Execution processing");
			}
			// An ExecutionException with any other cause is not retried.
			logger.error("Failed!: ",e);
			return false;
		}
		catch (InterruptedException e) 
		{
			// The interrupt flag is restored before the RetryException, so callers can still see
			// the interruption.
			Thread.currentThread().interrupt();
			logger.error("Interrupted during processing of V1 Execution payload " + payload);
			throw new RetryException("Interrupted during V1 Execution processing");
		}
		catch (Exception e) 
		{
			// Other errors return false, not a retry.
			logger.error("Failed!: ",e);
			return false;
		}
		return cepSucess;
	}
}
