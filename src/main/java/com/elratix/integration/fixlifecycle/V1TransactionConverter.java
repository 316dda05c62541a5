/*
 * Turns each DataEvent into a V1TransactionMsg and sends it, with an id from the shared uniqueID
 * counter, to the thrift listener's processV1TransactionMessage. On first use, process builds the
 * field mappings through initV2, guarded by the volatile mappingsReady flag and the instance lock.
 * initV2 records each thrift field and a valueOf method for its type under the field's upper-cased
 * name. The listener call and transactionComplete then run together under that lock, and only an
 * OK status yields true.
 */
package com.elratix.integration.fixlifecycle;

import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.ProcessMessageResponseStatus;
import com.elratix.generated.V1TransactionMsg;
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
 * V1TransactionConverter - processes V1Transaction payloads and calls the listener.
 */
public class V1TransactionConverter extends FixLifeCycleEventGenerator
        implements DataEventProcessor, Serializable {
    private static final Logger logger = LogManager.getLogger(V1TransactionConverter.class);

    @Autowired
    protected FixLifeCycleEventProcessorService.Iface listener = null;

    /**
     * Set once the field mappings are fully built; read without the lock by process.
     */
    private transient volatile boolean mappingsReady = false;

    /**
     * Left empty; the mappings are built lazily by process.
     */
    @Override
    public final void init() {
    }

    public final void initV2() {
        for (V1TransactionMsg._Fields f : V1TransactionMsg._Fields.values()) {
            Class outputClassType = null;
            try {
                String thriftName = f.getFieldName();
                String thriftNameUPPERCASE = thriftName.toUpperCase();
                logger.debug("Getting field for " + thriftName + " (as uppercase equivalent '" + thriftNameUPPERCASE + "')");
                // getField sees public fields only, so every thrift field must be a public member
                // of V1TransactionMsg; otherwise the catch below aborts the loop.
                outputClassType = V1TransactionMsg.class.getField(thriftName).getType();
                if (outputClassType.isPrimitive())
                    outputClassType = Util.getPrimitiveWrapperClass(outputClassType);
                logger.debug("Getting valueof method for class " + outputClassType);
                populateValueOfMethodMap(outputClassType, thriftNameUPPERCASE);
                outputFieldMap.put(thriftNameUPPERCASE, f);
            } catch (NoSuchFieldException e) {
                logger.fatal("ExecutionConverter may not work properly - internal error - please investigate", e);
                throw new IllegalArgumentException("Internal error configuring thrift mappings - please check and regenerate the thrift bindings");
            }
        }
    }

    @Override
    public Object dummy(Object arg) { return arg; }

    @Override
    public boolean process(final DataEvent payload) throws Exception {
        if (!mappingsReady) {
            synchronized (this) {
                // Double-checked: a thread that waited for the lock while another built the
                // mappings sees true and skips the build.
                if (!mappingsReady) {
                    // Skips initV2 if methodMap already has entries, as can happen when
                    // deserialization has reset only the transient flag.
                    if (methodMap.size() == 0) {
                        initV2();
                    }
                    // Not reached if initV2 throws, so a failed build is retried on the next call.
                    mappingsReady = true;
                }
            }
        }
        V1TransactionMsg output = new V1TransactionMsg();
        baseProcess(output, payload);
        try {
            // Taken before the lock, so concurrent calls may reach the listener out of id order.
            long uid = uniqueID.getAndIncrement();
            ProcessMessageResponse response;
            synchronized (this) {
                response = listener.processV1TransactionMessage(uid, output);
                transactionComplete(payload);
            }
            return response.getStatus() == ProcessMessageResponseStatus.OK;
        } catch (TException e) {
            logger.error("There was a thrift exception '" + e.getMessage() + "' during processing of V1 Transaction payload " + payload);
            throw new RetryException("There was a thrift exception '" + e.getMessage() + "' during V1 Transaction processing");
        }
    }

    @Override
    public void setListener(FixLifeCycleEventProcessorService.Iface listener) {
        this.listener = listener;
    }

}
