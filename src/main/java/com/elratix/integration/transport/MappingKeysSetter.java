/*
 * Fills the ASSET_CLASS and INSTRUMENT_TYPE fields of a DataEvent from whatever clues it carries,
 * then hands the event to an optional downstream processor. Sources are tried in a fixed order:
 * ISDA taxonomy, then SECURITYTYPE, then the coupon fields. setDataField never overwrites a
 * different non-empty value, so the first source to set a field wins. After a successful mapping
 * both fields are present, empty when nothing matched.
 */
package com.elratix.integration.transport;

import com.google.common.collect.ImmutableList;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.transport.isdaMappings.Isda;
import com.elratix.integration.transport.isdaMappings.IsdaMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MappingKeysSetter implements DataEventProcessor, Serializable {
    /**
     * Consulted only when the event has an ISDA or ISDA_TAXONOMY field.
     */
    IsdaMapping isdaMapping;
    private static final Logger LOGGER = LogManager.getLogger(MappingKeysSetter.class);
    /**
     * May be null, in which case a successful mapping simply returns true.
     */
    private final DataEventProcessor listener;

    /**
     * SECURITYTYPE values recognised as asset classes. The two lists share no entry, so a value
     * maps to at most one field.
     */
    private static final List<String> assetClasses = ImmutableList.of("FI","COM", "FX", "EQ");
    private static final List<String> instrumentTypes = ImmutableList.of("FUT", "OPT", "SWP");

    public MappingKeysSetter(IsdaMapping isdaMapping, DataEventProcessor listener)
    {
        this.isdaMapping = isdaMapping;
        this.listener = listener;
    }

    /**
     * Returns false only when mapping threw; otherwise it returns the listener's answer, or true
     * when there is no listener.
     */
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            if (listener != null)
            {
                return listener.process(res.get());
            }
            else
            {
               return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Mapping is done in place, and the returned Optional wraps the same payload object. A mapping
     * that fails, such as a taxonomy missing from the ISDA file, is logged and gives an empty result.
     */
    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

        try {
            calcMappingBy(payload);
            return Optional.of(payload);
        } catch (Exception e) {
            LOGGER.error("caught exception while processing message", e);
            return Optional.empty();
        }
    }

    /**
     * Order matters because setDataField keeps an existing different value. With ISDA giving asset
     * class EQ and SECURITYTYPE FX, ASSET_CLASS stays EQ and a warning is logged. With
     * SECURITYTYPE OPT and no ISDA fields, INSTRUMENT_TYPE becomes OPT. ASSET_CLASS then becomes
     * FI if COUPON and ACCRUEDINTEREST exist, and an empty string otherwise.
     */
    public void calcMappingBy(DataEvent payload) {

        /******************  mapping logic   *****************************/
        if (payload.getDataField("ISDA_TAXONOMY")!= null ||  payload.getDataField("ISDA")!= null)
            calcMappingByISDA(payload);
        if (payload.getDataField("SECURITYTYPE")!= null)
            calcMappingBySecurityType(payload);
        if (payload.getDataField("COUPON")!= null && payload.getDataField("ACCRUEDINTEREST")!= null)
            setDataField(payload, "ASSET_CLASS", "FI"); //default asset class for coupon bearing info is FI
        if (payload.getDataField("ASSET_CLASS")== null){
            LOGGER.warn("there is not enough data in the message to determine asset class mapping ");
            setDataField(payload, "ASSET_CLASS", ""); // make sure ASSET_CLASS always exists.
        }
        if (payload.getDataField("INSTRUMENT_TYPE")== null){
            LOGGER.warn("there is not enough data in the message to determine instrument type mapping ");
            setDataField(payload, "INSTRUMENT_TYPE", ""); // make sure INSTRUMENT_TYPE always exists.
        }
        /******************  End mapping logic   *****************************/
    }


    private void calcMappingByISDA(DataEvent payload) {
        // Exceptions from the lookup are not caught here; processEvent logs them and returns an
        // empty result. Both fields are written from the same entry.
        Isda isda = isdaMapping.getIsdaByTaxonomy(payload);
        String assetClass = isda.getAssetClass();
        String instrumentType = isda.getInstrumentType();
        setDataField(payload, "ASSET_CLASS", assetClass);
        setDataField(payload, "INSTRUMENT_TYPE", instrumentType);
    }

    private void calcMappingBySecurityType(DataEvent payload) {
        // Values in neither list, such as CASH, leave both fields untouched.
        final String securityType = payload.getDataField("SECURITYTYPE").toString();
        if (instrumentTypes.contains(securityType)) setDataField(payload, "INSTRUMENT_TYPE", securityType);
        else if (assetClasses.contains(securityType)) setDataField(payload, "ASSET_CLASS", securityType);
    }

    private void setDataField(DataEvent payload, String field, final String value) {
        // ObjectUtils.toString turns null into an empty string, so an absent field counts as unset
        // and gets written.
        String previousVal = ObjectUtils.toString(payload.getDataField(field));
        // Writing the same value again is allowed and silent. A different non-empty value keeps
        // the existing one and only logs a warning.
        if (previousVal.equals("") || previousVal.equals(value))
            payload.setDataField(field, value);
        else {
            LOGGER.warn(("ambigious data on message regarding field " + field + ": both"+ value + "and " + previousVal +"are applicable. using value: "
                    + previousVal + "." ));
        }
    }
}
