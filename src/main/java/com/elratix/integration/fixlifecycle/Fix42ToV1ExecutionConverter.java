/*
 * Builds a V1ExecutionMsg from an execution data event with baseProcess and sends it through the
 * inherited listener with a new id from the shared counter. init must run before process: it maps
 * each upper-cased thrift field name to its field id and, where one is needed, to a static
 * converter from String. List-typed fields get a field id but no converter, so only non-String
 * event values can fill them; a String value for such a field makes baseProcess throw.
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
 * Converts ExecutionStreamEventRecord to V1Execution 
 *
 */
@Deprecated
public class Fix42ToV1ExecutionConverter extends FixLifeCycleEventGenerator implements DataEventProcessor{
	
	private static final Logger logger = LogManager.getLogger(Fix42ToV1ExecutionConverter.class);
	
	@SuppressWarnings("rawtypes")
	@Override
	public final void init()
	{
		for (V1ExecutionMsg._Fields outputField : V1ExecutionMsg._Fields.values())
		{
			{
				Class outputClassType = null;
				try {
					final String thriftName = outputField.getFieldName();
					final String thriftNameUPPERCASE = thriftName.toUpperCase();

					logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '"+thriftNameUPPERCASE+"')");

					outputClassType = V1ExecutionMsg.class.getField(thriftName).getType();

					// Boxing primitives first means an int field, for example, maps to
					// Integer.valueOf(String).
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
						// A field type other than a list lacking a static valueOf(String) throws
						// NoSuchMethodException, turned into IllegalArgumentException so init
						// fails.
						methodMap.put(thriftNameUPPERCASE,outputClassType.getDeclaredMethod("valueOf",String.class));
					}
					
					// Registered even for list fields that got no converter, so baseProcess finds
					// the field and sets non-String values directly.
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
		baseProcess(output, payload);

		try
		{
			final long uid = uniqueID.getAndIncrement();
			final ProcessMessageResponse response;
			
			// The send and the state update happen under this converter's lock, so its calls
			// through the listener run one at a time. The state is set to complete even when the
			// response is not OK, and no upstream acknowledgement is made.
			synchronized(this) {
				response = listener.processV1ExecutionMessage(uid, output);
				
				payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);

			}

			return (response.getStatus() == ProcessMessageResponseStatus.OK) ;
		}
		catch(TException e)
		{
			logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Execution payload " + payload);
			// A thrift failure becomes a RetryException; errors from baseProcess, which runs
			// before the try, propagate unchanged.
			throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Execution processing");
		}
	}
}
