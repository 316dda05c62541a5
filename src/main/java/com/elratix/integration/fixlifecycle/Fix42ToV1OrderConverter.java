/*
 * Converts an order data event into a V1ExecutionMsg, the same message type used for executions,
 * through the shared baseProcess mapping. It sends the message with a new id from the counter
 * shared by all generators. Call init before process: it fills the upper-case-keyed maps of thrift
 * field ids and String converters that baseProcess relies on. List-typed fields are skipped for
 * converters, and any other field type lacking a static valueOf(String) aborts init.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * 
 * Converts OrderStreamEventRecord to V1Execution 
 *
 */
@Deprecated
public class Fix42ToV1OrderConverter extends FixLifeCycleEventGenerator implements DataEventProcessor{
	
	private static final Logger logger = LogManager.getLogger(Fix42ToV1OrderConverter.class);
	
	@SuppressWarnings("rawtypes")
	@Override
	public final void init()
	{
		// Keys are upper-cased because baseProcess upper-cases each event field name before
		// looking it up, which makes the match case-insensitive.
		for (V1ExecutionMsg._Fields outputField : V1ExecutionMsg._Fields.values())
		{
			{
				Class outputClassType = null;
				try {
					final String thriftName = outputField.getFieldName();
					final String thriftNameUPPERCASE = thriftName.toUpperCase();

					logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '"+thriftNameUPPERCASE+"')");

					outputClassType = V1ExecutionMsg.class.getField(thriftName).getType();

					if(outputClassType.isPrimitive())
					{
						outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
					}

					logger.debug("Getting valueof method for class " + outputClassType);

					if(outputClassType == String.class)
					{
						methodMap.put(thriftNameUPPERCASE,Util.class.getDeclaredMethod("valueOfString",String.class));
					}
					else if(isValueOfMethodRequired(outputClassType))
					{
						// A field type other than a list with no static valueOf(String) throws
						// NoSuchMethodException, rethrown as IllegalArgumentException so init
						// fails.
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

		final V1ExecutionMsg output = new V1ExecutionMsg();
		// baseProcess first derives timestamp fields, then copies every non-null event field that
		// has a matching thrift field; an unmatched one is only logged at debug level.
		baseProcess(output, payload);

		try
		{
			final long uid = uniqueID.getAndIncrement();
			final ProcessMessageResponse response;
			
			// The lock keeps sends through this converter serial. The payload is marked complete
			// even for a non-OK response, with no upstream acknowledgement.
			synchronized(this) {
				response = listener.processV1ExecutionMessage(uid, output);
				
				payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);

			}

			return (response.getStatus() == ProcessMessageResponseStatus.OK) ;
		}
		catch(TException e)
		{
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Execution payload " + payload);
			// Thrift failures are rethrown as RetryException, while conversion errors from
			// baseProcess escape unchanged before the try.
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Execution processing");
		}
	}
}
