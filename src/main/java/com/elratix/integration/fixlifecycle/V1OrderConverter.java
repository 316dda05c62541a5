/*
 * Turns each DataEvent into a V1OrderMsg and hands it, with an id from the shared uniqueID
 * counter, to the thrift listener's processV1OrderMessage. Field mappings are built lazily by
 * initV2 under the instance lock and keyed by upper-cased thrift field name, before baseProcess
 * receives the new message and the payload. The result is true only for an OK status.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1OrderMsg;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transform.RetryException;
import com.elratix.integration.util.Util;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * V1OrderConverter - processes V1Order payloads and calls the listener.
 */
public class V1OrderConverter extends FixLifeCycleEventGenerator
        implements DataEventProcessor, Serializable {
    private static final Logger logger = LogManager.getLogger(V1OrderConverter.class);

    @Autowired
    protected FixLifeCycleEventProcessorService.Iface listener = null;

    /**
     * Empty; the mappings are built by process on first use instead.
     */
    @Override
    public final void init() {
    }

    public final void initV2() {
        for (V1OrderMsg._Fields f : V1OrderMsg._Fields.values()) {
            Class outputClassType = null;
            try {
                String thriftName = f.getFieldName();
                String thriftNameUPPERCASE = thriftName.toUpperCase();
                logger.debug("Getting field for " + thriftName);
                // getField sees public fields only, so each thrift field name must match a public
                // field of V1OrderMsg.
                outputClassType = V1OrderMsg.class.getField(thriftName).getType();
                if (outputClassType.isPrimitive())
                    outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
                logger.debug("Getting valueof method for class " + outputClassType);
                populateValueOfMethodMap(outputClassType, thriftNameUPPERCASE);
                outputFieldMap.put(thriftNameUPPERCASE, f);
            } catch (NoSuchFieldException e) {
                logger.fatal("OrderConverter may not work properly - internal error - please investigate", e);
                // The exception leaves process before any message is built, and fields mapped
                // earlier in the loop stay in the maps.
                throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
            }
        }
    }

    @Override
    public Object dummy(Object arg) { return arg; }

    @Override
    public boolean process(final DataEvent payload) throws Exception {
        // Every call takes the lock to check methodMap; once it has entries, initV2 is skipped.
        synchronized (this) {
            if (methodMap.size() == 0) {
                initV2();
            }
        }
        V1OrderMsg output = new V1OrderMsg();
        // Exceptions from baseProcess propagate unchanged, since only the listener call is inside
        // the try.
        baseProcess(output, payload);
        try {
            // The id is taken before the lock, so concurrent calls can reach the listener out of
            // id order.
            long uid = uniqueID.getAndIncrement();
            ProcessMessageResponse response;
            synchronized (this) {
                response = listener.processV1OrderMessage(uid, output);
                transactionComplete(payload);
            }
            return response.getStatus() == ProcessMessageResponseStatus.OK;
        } catch (TException e) {
            logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Order payload " + payload);
            // A TException becomes a RetryException, and transactionComplete is skipped for this
            // payload.
            throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Order processing");
        }
    }

    @Override
    public void setListener(FixLifeCycleEventProcessorService.Iface listener) {
        this.listener = listener;
    }

}
