/*
 * Turns each data event into a CustomMsg whose only content is the event data serialised as JSON,
 * and sends it with a new id through the thrift client given to setListener. It skips baseProcess
 * and the reflection maps, so init has nothing to build.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.CustomMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transform.RetryException;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.json.JSONObject;

/**
 * 
 * Converts data events to Custom thrift messages carrying the event data as JSON
 *
 */
public class CustomMessageConverter extends FixLifeCycleEventGenerator implements DataEventProcessor, Serializable {
	private static final Logger logger = LogManager.getLogger(CustomMessageConverter.class);
	/**
	 * Declared here as well, so process and this class's setListener both use this field rather
	 * than the generator's own listener.
	 */
	protected FixLifeCycleEventProcessorService.Iface listener = null;

	@Override
	public final void init()
	{
	}

	@Override
	public Object dummy(Object arg) {
		return arg;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean process(DataEvent payload) throws Exception {

		CustomMsg output = new CustomMsg();
		try
		{
			final long uid = uniqueID.getAndIncrement();
			final ProcessMessageResponse response;
			JSONObject jsonObject = new JSONObject(payload.getData());
			output.setJsonString(jsonObject.toString());
			
			// Under this converter's lock, sends run one at a time and the payload is marked
			// complete right after its own send. It is reported upstream when a feed client or
			// source header is present, even if the response is not OK.
			synchronized(this) {
				response = listener.processCustomMessage(uid, output);
				
				this.transactionComplete(payload);

			}

			return (response.getStatus() == ProcessMessageResponseStatus.OK) ;
		}
		catch(TException e)
		{
			logger.error(String.format("There was a thrift exception '%s' during processing of Custom payload %s", e.getMessage(), payload));
			// Only thrift failures become a RetryException; a JSON error propagates unchanged.
			throw new RetryException(String.format("There was a thrift exception '%s' during Custom processing", e.getMessage()));
		}
	}
	
	@Override
	public void setListener(FixLifeCycleEventProcessorService.Iface listener) {
		this.listener = listener;
	}

}
