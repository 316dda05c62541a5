/*
 * Adds a product key to swap events and passes events on to an optional downstream processor.
 * processEvent reads INSTRUMENT_TYPE, and only when it is "SWP" asks ProductKeyMaker for a key and
 * writes it into both SYMBOL and PRODUCT_KEY. All other events are returned unchanged. process
 * wraps processEvent: an empty result gives false, and a present result goes to the listener, or
 * gives true when there is no listener.
 */
package com.elratix.integration.transport.productKeyCreation;

import com.google.common.base.Strings;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProductKeyInjector implements DataEventProcessor, Serializable {


    private static final Logger LOGGER = LogManager.getLogger(ProductKeyInjector.class);
    private static final String FIELD_NAME = "SYMBOL";
    private static final String PRODUCT_KEY_FIELD_NAME = "PRODUCT_KEY";
    private ProductKeyMaker productKeyMaker;
    /**
     * May be null, in which case process reports success without forwarding the event.
     */
    private final DataEventProcessor listener;

    public ProductKeyInjector(DataEventProcessor listener, ProductKeyMaker productKeyMaker) {
        this.listener = listener;

        this.productKeyMaker = productKeyMaker;
    }

    /**
     * ObjectUtils.toString maps an unset field to "", so an empty field is written. An equal value
     * is rewritten with itself. A different non-empty value is kept and only a warning is logged,
     * e.g. SYMBOL "A" with new key "B" stays "A".
     */
    private void setDataField(DataEvent payload, String field, String value) {
        String previousVal = ObjectUtils.toString(payload.getDataField(field));
        if (!previousVal.equals("") && !previousVal.equals(value)) {
            LOGGER.warn("trying to set an already set " + field + " field: both: " + value + "and "
                    + previousVal + "are applicable. using value: " + previousVal + ".");
        } else {
            payload.setDataField(field, value);
        }
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            if (listener != null) {
                return listener.process(res.get());
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {
        // A missing field becomes "" through ObjectUtils.toString, so the following check catches
        // both absent and empty types and passes the event through unchanged.
        String instrumentType = ObjectUtils.toString(payload.getDataField("INSTRUMENT_TYPE"));
        if (Strings.isNullOrEmpty(instrumentType)) {
            LOGGER.warn("instrument type is not set");
            try {
                return Optional.of(payload);
            } catch (Exception e) {
                LOGGER.warn("caught exception while processing message", e);
                return Optional.empty();
            }
        }
        // The match is exact and case-sensitive, so "swp" passes through without a key.
        if (!instrumentType.equals("SWP")) {
            try {
                return Optional.of(payload);
            } catch (Exception e) {
                LOGGER.warn("caught exception while processing message", e);
                return Optional.empty();
            }
        }
        // The key can be "" when no ISDA mapping fits. setDataField then leaves existing values
        // alone and writes "" only into fields that are already empty.
        String productKey = productKeyMaker.createProductKey(payload);

        setDataField(payload, FIELD_NAME, productKey);
        setDataField(payload, PRODUCT_KEY_FIELD_NAME, productKey);

        try {
            return Optional.of(payload);
        } catch (Exception e) {
            LOGGER.warn("caught exception while processing message", e);
            return Optional.empty();
        }

    }
}
