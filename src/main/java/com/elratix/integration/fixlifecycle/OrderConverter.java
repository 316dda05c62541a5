/*
 * Converts each DataEvent into a thrift FixOrderMsg and sends it synchronously to the single
 * listener. The class is marked deprecated. init maps every FixOrderMsg field, by upper-cased
 * name, to a parse method and its field id for baseProcess. The maps must be built before process
 * runs. process builds the message, assigns the next id and returns whether the listener answered
 * OK.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixOrderMsg;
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

@Deprecated
public class OrderConverter extends FixLifeCycleEventGenerator implements DataEventProcessor
{
	private static final Logger logger = LogManager.getLogger(OrderConverter.class);
	
	@Override
	public final void init()
	{
		// Every field receives both a parse method and a field-id entry; there is no filter for
		// types that cannot be parsed.
		for (com.elratix.generated.FixOrderMsg._Fields outputField: com.elratix.generated.FixOrderMsg._Fields.values())
		{
			Class outputClassType = null;
			try 
			{
				String thriftName = outputField.getFieldName();
				String thriftNameUPPERCASE = thriftName.toUpperCase();
				logger.debug("Getting field for " + thriftName);
				// The field must be public; a primitive type is replaced by its wrapper so
				// valueOf(String) exists, e.g. int maps to Integer.valueOf.
				outputClassType = com.elratix.generated.FixOrderMsg.class.getField(thriftName).getType();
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
				// Reflection failure aborts init with IllegalArgumentException, so no partly
				// mapped converter is used.
				logger.fatal("OrderConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			}
			catch (NoSuchMethodException e) 
			{
				logger.fatal("OrderConverter may not work properly - internal error - please investigate", e);
				throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
			} 
		}
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception 
	{
		FixOrderMsg output = new FixOrderMsg();
		baseProcess(output, payload);
		// Drawn before the call so the id can be quoted in the error message if the call fails.
		long uid = uniqueID.getAndIncrement();
		try 
		{
			ProcessMessageResponse response = listener.processOrderMessage(uid, output);
			// PROCESSING_COMPLETE is set once the call returns, whatever the status; the status
			// only decides the boolean returned.
			payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_COMPLETE);
			return response.getStatus() == ProcessMessageResponseStatus.OK; 
		} 
		catch (TException e) 
		{
			// A thrift failure is rethrown as a plain Exception carrying the id, not as a
			// RetryException, and the payload is left without PROCESSING_COMPLETE.
			logger.error("There was an exception '" + e.getMessage()  + "' during processing of message " + uid + " based on payload " + payload);
			throw new Exception("There was an exception '" + e.getMessage()  + "' during processing of message " + uid);
		}
	}
}
