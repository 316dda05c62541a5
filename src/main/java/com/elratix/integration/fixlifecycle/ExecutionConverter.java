/*
 * Fills a FixExecutionMsg from a data event by matching event field names to thrift field names
 * regardless of case, then sends it through the inherited listener with a new id from the counter
 * shared by all generators. init must run first: it builds the two name-keyed maps that
 * baseProcess reads, one giving the thrift field id and one the static converter from String. Each
 * thrift field needs such a converter, or init fails.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * 
 * Converts Fix LifeCycle Stream Events to Executions 
 *
 */
@Deprecated
public class ExecutionConverter extends FixLifeCycleEventGenerator implements DataEventProcessor{
	private static final Logger logger = LogManager.getLogger(ExecutionConverter.class);

	@SuppressWarnings("rawtypes")
	@Override
	public final void init()
	{
		// Every thrift field is registered under its upper-case name because baseProcess
		// upper-cases event field names before lookup, so an event field orderId and a thrift
		// field orderID would both become ORDERID.
		for (FixExecutionMsg._Fields outputField : FixExecutionMsg._Fields.values())
		{
			{
				Class outputClassType = null;
				try {
					final String thriftName = outputField.getFieldName();
					final String thriftNameUPPERCASE = thriftName.toUpperCase();

					logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '"+thriftNameUPPERCASE+"')");

					outputClassType = FixExecutionMsg.class.getField(thriftName).getType();

					// Primitive types have no valueOf, so boxing first lets a double field, for
					// example, resolve to Double.valueOf(String).
					if(outputClassType.isPrimitive())
					{
						outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
					}

					logger.debug("Getting valueof method for class " + outputClassType);

					if(outputClassType == String.class)
					{
						methodMap.put(thriftNameUPPERCASE,Util.class.getDeclaredMethod("valueOfString",String.class));
					}
					else
					{
						methodMap.put(thriftNameUPPERCASE,outputClassType.getDeclaredMethod("valueOf",String.class));
					}
					
					outputFieldMap.put(thriftNameUPPERCASE, outputField);
				}
				catch(NoSuchFieldException e)
				{
					logger.fatal("ExecutionConverter may not work properly - internal error - please investigate",e);
					throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
				}
				catch(NoSuchMethodException e)
				{
					logger.fatal("ExecutionConverter may not work properly - internal error - please investigate",e);
					throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
				}
			}
		}
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {

		final FixExecutionMsg output = new FixExecutionMsg();
		// baseProcess derives timestamp fields, then copies each non-null event field that has a
		// matching thrift field; String values go through the cached converter, and an unmatched
		// field is only logged at debug level.
		baseProcess(output, payload);

		final long newUID = uniqueID.getAndIncrement();

		try
		{
			// The processing state is set to complete whether or not the response is OK. No
			// upstream acknowledgement is made, and this send is not synchronised.
			final ProcessMessageResponse response=listener.processExecutionMessage(newUID, output);
			payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);
			return (response.getStatus() == ProcessMessageResponseStatus.OK) ;
		}
		catch(TException e)
		{
			logger.error("There was an exception '" + e.getMessage() + "' during processing of message " + newUID + " based on payload " + payload);
			// Thrift failures surface as a plain Exception rather than a RetryException.
			throw new Exception("There was an exception '" + e.getMessage() + "' during processing of message " + newUID);
		}		
	}
}
