/*
 * Chooses one instrument from a market data service response and copies its fields into a
 * DataEvent payload. mapMDSResponseToPayload narrows the response's instruments in stages: the
 * market group, the payload's CURRENCY, then configured alternate currencies with a rescaled
 * CurrentPrice, and finally max-value disambiguation over quote keys. It returns a single match,
 * an empty result or a MultipleResponse. enrichPayloadWithMDSResponse then writes configured
 * security and quote entries and fixed descriptors onto the payload. Configuration arrives through
 * setters, and init iterates both mapping lists, so they must be set before init or enrichment
 * runs.
 */
package com.elratix.integration.enrich.mdcommon.converter;

import com.google.common.base.Strings;
import com.elratix.generated.InstrumentDesc;
import com.elratix.generated.SecuritiesAndQuoteResponse;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.enrich.exception.MissingPayloadField;
import com.elratix.integration.enrich.exception.MultipleResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDSResponseToPayloadConverter implements Serializable {

    private final static Logger LOGGER = LogManager.getLogger(MDSResponseToPayloadConverter.class);

    /**
     * Quote keys tried in order; each one keeps only the instruments sharing the largest positive
     * value for that key.
     */
    private List<String> disambiguatingCriteria;
    /**
     * Each row is [source quote key, payload field name, "true"/"false" required flag]; init
     * enforces at least three elements and ignores any extras.
     */
    private List<List<String>> mdsQuoteToPayloadMap;
    /**
     * Same row layout as the quote map but read from the instrument's security map, e.g.
     * ["Currency","CCY","true"] makes the payload field CCY mandatory.
     */
    private List<List<String>> mdsSecurityToPayloadMap;
    /**
     * Keyed by the payload currency; each value is a flat list of alternating currency and factor
     * strings, e.g. "GBP" -> ["EUR","1.17","USD","1.27"].
     */
    private Map<String, List<String>> currencyAlternates = Collections.emptyMap();
    /**
     * Payload field names for single instrument descriptors; a null name means that descriptor is
     * not written.
     */
    private String mdsMarketToPayloadMap;
    private String mdsSegmentToPayloadMap;
    private String mdsSourceIDToPayloadMap;
    /**
     * Defaults to a non-empty name because init stops the process when this is null or empty.
     */
    private String mdsInstrumentIdToPayloadMap = "InstrumentID";
    private String mdsAssetClassToPayloadMap;
    private String mdsExchangeNameToPayload = "MICNAME";
    /**
     * When false, currency filtering, alternate currencies and the CurrentPrice rewrite are all
     * skipped.
     */
    private boolean currencyAlternatesFlag = true;

    /**
     * Validation failures end the JVM through System.exit(1) instead of throwing, so a bad mapping
     * row stops the service at startup.
     */
    public void init() {
        if (Objects.isNull(mdsInstrumentIdToPayloadMap) || mdsInstrumentIdToPayloadMap.isEmpty()){
            LOGGER.error("mdsInstrumentIdToPayloadMap is mandatory");
            System.exit(1);
        }
        for (List<String> request : mdsQuoteToPayloadMap) {

            // Rows need at least three elements because enrichment reads index 2 as the required
            // flag without checking size.
            if (request.isEmpty() || request.size() < 3) {
                LOGGER.error("mdsQuoteToPayloadMap {} element should be minimum 3. Stopping service", request);
                System.exit(1);
            } else if (!request.get(2).equalsIgnoreCase("true") && !request.get(2).equalsIgnoreCase("false")) {
                LOGGER.error("mdsQuoteToPayloadMap element: - {}: 3rd element should be boolean type. Stopping service", request.get(0));
                System.exit(1);
            }
        }
        for (List<String> request : mdsSecurityToPayloadMap) {

            if (request.isEmpty() || request.size() < 3) {
                LOGGER.error("mdsSecurityToPayloadMap {} element should be minimum 3. Stopping service", request);
                System.exit(1);
            } else if (!request.get(2).equalsIgnoreCase("true") && !request.get(2).equalsIgnoreCase("false")) {
                LOGGER.error("mdsSecurityToPayloadMap element: - {}: 3rd element should be boolean type. Stopping service", request.get(0));
                System.exit(1);
            }
        }
    }

    /**
     * Security rows are processed before quote rows, and fields are written as they are found. A
     * MissingPayloadField thrown by a later row therefore leaves earlier fields already set on the
     * payload.
     */
    public void enrichPayloadWithMDSResponse(DataEvent payload, InstrumentDesc instrumentDesc) throws MissingPayloadField {

        Map<String, Object> payloadFieldsUpdated = new HashMap<>();
        for (List<String> request : mdsSecurityToPayloadMap) {

            // A required row fails when the whole security map is null or lacks the key; an
            // optional row with an absent key is silently skipped.
            if (request.get(2).equalsIgnoreCase("true") && (Objects.isNull(instrumentDesc.getSecurity()) || !instrumentDesc.getSecurity().containsKey(request.get(0)))) {
                throw new MissingPayloadField("MDS security field " + request.get(0) + " is missing");
            } else if (!Objects.isNull(instrumentDesc.getSecurity()) && instrumentDesc.getSecurity().containsKey(request.get(0))) {
                payload.setDataField(request.get(1), instrumentDesc.getSecurity().get(request.get(0)));
                payloadFieldsUpdated.put(request.get(1), instrumentDesc.getSecurity().get(request.get(0)));
            }
        }
        for (List<String> request : mdsQuoteToPayloadMap) {

            if (request.get(2).equalsIgnoreCase("true") && (Objects.isNull(instrumentDesc.getQuote()) || !instrumentDesc.getQuote().containsKey(request.get(0)))) {
                throw new MissingPayloadField("MDS security field " + request.get(0) + " is missing");
            } else if (!Objects.isNull(instrumentDesc.getQuote()) && instrumentDesc.getQuote().containsKey(request.get(0))) {

                // The payload receives the raw quote value under the configured field name; the
                // same value is recorded for the debug summary.
                payload.setDataField(request.get(1), instrumentDesc.getQuote().get(request.get(0)));
                payloadFieldsUpdated.put(request.get(1), instrumentDesc.getQuote().get(request.get(0)));
            }
        }
        // These descriptors are written whenever a target name is configured, even if the
        // instrument returns null for them.
        if (!Objects.isNull(mdsMarketToPayloadMap)) {
            payload.setDataField(mdsMarketToPayloadMap, instrumentDesc.getMarket());
            payloadFieldsUpdated.put(mdsMarketToPayloadMap, instrumentDesc.getMarket());
        }

        if (!Objects.isNull(mdsAssetClassToPayloadMap)) {
            payload.setDataField(mdsAssetClassToPayloadMap, instrumentDesc.getAssetClass());
            payloadFieldsUpdated.put(mdsAssetClassToPayloadMap, instrumentDesc.getAssetClass());
        }

        if (!Objects.isNull(mdsInstrumentIdToPayloadMap)) {
            payload.setDataField(mdsInstrumentIdToPayloadMap, instrumentDesc.getInstrumentId());
            payloadFieldsUpdated.put(mdsInstrumentIdToPayloadMap, instrumentDesc.getInstrumentId());
        }

        if (!Objects.isNull(mdsSegmentToPayloadMap)) {
            payload.setDataField(mdsSegmentToPayloadMap, instrumentDesc.getSegment());
            payloadFieldsUpdated.put(mdsSegmentToPayloadMap, instrumentDesc.getSegment());
        }

        if (!Objects.isNull(mdsSourceIDToPayloadMap)) {
            payload.setDataField(mdsSourceIDToPayloadMap, instrumentDesc.getSourceID());
            payloadFieldsUpdated.put(mdsSourceIDToPayloadMap, instrumentDesc.getSourceID());
        }

        // The exchange name is the only descriptor that also requires a non-empty source value
        // before it is written.
        if (!Objects.isNull(mdsExchangeNameToPayload) && !Strings.isNullOrEmpty(instrumentDesc.getSourceName())) {
            payload.setDataField(mdsExchangeNameToPayload, instrumentDesc.getSourceName());
            payloadFieldsUpdated.put(mdsExchangeNameToPayload, instrumentDesc.getSourceName());
        }

        // The summary of written fields is emitted only when debug logging is enabled and at least
        // one field was written.
        if (LOGGER.isDebugEnabled() && !payloadFieldsUpdated.isEmpty()) {
            LOGGER.info("------------------ Payload updated in InstrumentAndEODMDEnrichProcessor bean ------------------");
            LOGGER.info(payloadFieldsUpdated.toString());
            LOGGER.info("-----------------------------------------------------------------------------------------------");
        }
    }

    /**
     * Returns the single selected instrument, empty when nothing suitable remains, or throws
     * MultipleResponse when disambiguation still leaves several. The returned candidate's quote
     * map may carry a rewritten CurrentPrice.
     */
    public Optional<InstrumentDesc> mapMDSResponseToPayload(SecuritiesAndQuoteResponse mdsResponse, List<String> marketsInGroup, DataEvent requestPayload) throws MultipleResponse {
        List<InstrumentDesc> instrumentDescs = new ArrayList<>(mdsResponse.getInstruments().values());
        // A null or empty market group list means no market filtering at all.
        if (!Objects.isNull(marketsInGroup) && !marketsInGroup.isEmpty()) {
            int sizeOfInstrumentDescs = instrumentDescs.size();
            instrumentDescs = instrumentDescs.stream().filter(x -> marketsInGroup.contains(x.getMarket())).collect(Collectors.toList());
            if (sizeOfInstrumentDescs == instrumentDescs.size()) {
                LOGGER.debug("no instruments are filtered after Market groups are applied");
            } else {
                LOGGER.debug("{} instruments are filtered out and {} are available after Market group is applied", sizeOfInstrumentDescs - instrumentDescs.size(), instrumentDescs.size());
            }
        }

        // Copying keeps the market-filtered list as the candidate set when currency logic is
        // switched off.
        List<InstrumentDesc> instrumentDescsMatchingCurrency = new ArrayList<>(instrumentDescs);

        String inputCurrency = (String) requestPayload.getDataField("CURRENCY");
        // With currency logic on, a missing CURRENCY ends selection with an empty result even if
        // exactly one instrument was returned.
        if (currencyAlternatesFlag && Strings.isNullOrEmpty(inputCurrency)) {
            LOGGER.error("CURRENCY not set in the payload, cannot proceed with currency alternates.");
            return Optional.empty();
        }
        if (currencyAlternatesFlag) {
            //remove listings where currency does not match input currency
            instrumentDescsMatchingCurrency = instrumentDescs.stream()
                    .filter(e -> !Objects.isNull(e.getSecurity()) && ((String) e.getSecurity().getOrDefault("Currency", "")).equals(inputCurrency))
                    .collect(Collectors.toList());
            LOGGER.debug("Listings matching currency: {}", instrumentDescsMatchingCurrency);
        }
        // A single direct match is returned before any price rewrite. With the flag off, a lone
        // market-filtered instrument also returns here.
        if (instrumentDescsMatchingCurrency.size() == 1) {
            // unique response after applying currency logic
            LOGGER.debug("unique response from MDS found to map it to payload");
            return Optional.of(instrumentDescsMatchingCurrency.get(0));
        } else if (currencyAlternatesFlag && instrumentDescsMatchingCurrency.isEmpty() && currencyAlternates.get(inputCurrency) != null && !currencyAlternates.get(inputCurrency).isEmpty()) {
            //if we dont have matching currency in MDS results, try the alternative currencies
            instrumentDescsMatchingCurrency.addAll(tryAlternativeCurrency(instrumentDescs, currencyAlternates.get(inputCurrency)));
            LOGGER.info("Listings matching alternative currency: {}", instrumentDescsMatchingCurrency);
        }
        //set current price to the payload price multiplied by the currency factor given in config
        if (currencyAlternatesFlag && !instrumentDescsMatchingCurrency.isEmpty()) {
            for (InstrumentDesc instrumentDesc : instrumentDescsMatchingCurrency) {
                if (Objects.isNull(instrumentDesc.getQuote())) {
                    continue;
                }
                // Direct matches usually find no factor for their own currency and get "1", so
                // their CurrentPrice equals PRICE.
                String altCurrencyFactor = getAltCurrencyFactor(inputCurrency, (String) instrumentDesc.getSecurity().getOrDefault("Currency", ""));
                double newPrice = Double.parseDouble((requestPayload.getDataField("PRICE")).toString()) * Double.parseDouble(altCurrencyFactor);
                instrumentDesc.getQuote().put("CurrentPrice", String.format("%.2f", newPrice));
            }
        }

        // This second uniqueness check covers a single instrument found only through an alternate
        // currency.
        if (currencyAlternatesFlag && instrumentDescsMatchingCurrency.size() == 1) {
            //unique response after applying currency alternates logic
            LOGGER.debug("unique response from MDS found post currency alternatives, mapping it to payload");
            return Optional.of(instrumentDescsMatchingCurrency.get(0));
        } else if (instrumentDescsMatchingCurrency.isEmpty()) {
            LOGGER.debug("skipping disambiguatingCriteria as no instruments has quotes");
            return Optional.empty();
        }

        // Reaching here means two or more candidates remain, since the empty and single cases have
        // already returned.
        LOGGER.warn("Multiple instruments are found to enrich payload");

        //filter instrument having null Quote as disambiguatingCriteria relies on Quote details
        instrumentDescsMatchingCurrency = instrumentDescsMatchingCurrency.stream().filter(x -> !Objects.isNull(x.getQuote())).collect(Collectors.toList());

        if (!Objects.isNull(disambiguatingCriteria) && !disambiguatingCriteria.isEmpty()) {
            LOGGER.debug("Applying disambiguatingCriteria to get unique response to map it to payload");
            // Criteria narrow the list cumulatively. Selection stops as soon as one instrument
            // remains; a criterion that throws NumberFormatException is skipped and the previous
            // list is kept.
            for (String criteria : disambiguatingCriteria) {
                try {
                    instrumentDescsMatchingCurrency = getListOfInstrumentDescHavingMaxVariableValue(criteria, instrumentDescsMatchingCurrency);
                } catch (NumberFormatException n) {
                    LOGGER.warn("unable to apply disambiguatingCriteria: {} as it is throwing NumberFormatException", criteria);
                    continue;
                }
                if (!Objects.isNull(instrumentDescsMatchingCurrency) && instrumentDescsMatchingCurrency.size() == 1) {
                    return Optional.of(instrumentDescsMatchingCurrency.get(0));
                } else if (Objects.isNull(instrumentDescsMatchingCurrency) || instrumentDescsMatchingCurrency.isEmpty()) {
                    return Optional.empty();
                }
            }
        }
        //still more than one instrument left after disambiguation
        if (!instrumentDescsMatchingCurrency.isEmpty() && instrumentDescsMatchingCurrency.size() > 1) {
            LOGGER.warn("Multiple instruments are found to enrich payload");
            throw new MultipleResponse("Multiple MDS response - " + instrumentDescsMatchingCurrency.size());
        }
        // Reached with no survivors, or with one survivor that no criterion produced.
        return Optional.empty();
    }

    //checks alternative currencies of the instruments and selects those within our requested currency
    private List<InstrumentDesc> tryAlternativeCurrency(List<InstrumentDesc> instruments, List<String> alternativeCurrencies) {
        List<InstrumentDesc> alternativeCurrencyInstruments = new LinkedList<>();
        for (int i = 0; i < alternativeCurrencies.size(); i = i + 2) {
            if (i + 1 < alternativeCurrencies.size()) {
                // The factor must be plain digits with an optional fraction: "0.85" and "100"
                // pass, while ".85", "-1" or "1e2" skip the pair.
                if (alternativeCurrencies.get(i + 1).matches("[0-9]+(\\.[0-9]+)?")) {
                    //if the currency factor is a number
                    String alternativeCurrency = alternativeCurrencies.get(i);
                    LOGGER.debug("Attempting to find an instrument with alternate currency: {}", alternativeCurrency);
                    alternativeCurrencyInstruments.addAll(instruments.stream()
                            .filter(e -> !Objects.isNull(e.getSecurity()) && ((String) e.getSecurity().getOrDefault("Currency", "")).equals(alternativeCurrency))
                            .collect(Collectors.toList()));

                    if (alternativeCurrencyInstruments.isEmpty()) {
                        LOGGER.debug("Failed to find an instrument with alternate currency: {}", alternativeCurrency);
                    }
                } else {
                    LOGGER.warn("Currency factor {} for {} is not a number. Skipping alternate currency.", alternativeCurrencies.get(i + 1), alternativeCurrencies.get(i));
                }
            } else {
                // A trailing currency with no factor after it is skipped.
                LOGGER.warn("No currency factor specified for {}. Skipping alternate currency", alternativeCurrencies.get(i));
            }
        }
        return alternativeCurrencyInstruments;
    }

    // alternates are configured as currency, factor pairs; returns the factor for altCurrency or "1" if none is found
    private String getAltCurrencyFactor(String oldCurrency, String altCurrency) {
        // Only even positions are compared as currencies. For GBP alternates
        // ["EUR","1.17","USD","1.27"], asking for USD checks EUR at 0 and then returns "1.27" from
        // position 3. The factor is returned unvalidated and parsed by the caller.
        List<String> alternateCurrencies = currencyAlternates.getOrDefault(oldCurrency, Collections.emptyList());
        for (int i = 0; i < alternateCurrencies.size(); i = i + 2) {
            if (alternateCurrencies.get(i).equals(altCurrency) && i + 1 < alternateCurrencies.size()) return alternateCurrencies.get(i + 1);
        }
        return "1";
    }

    /**
     * Keeps the instruments whose value for the key parses to a positive number, ranks them in
     * descending order and returns all that tie with the top value. For example, values "300",
     * "500", "500" and "0" keep the two 500s. Every instrument passed in must have a non-null
     * quote map.
     */
    private List<InstrumentDesc> getListOfInstrumentDescHavingMaxVariableValue(String key, List<InstrumentDesc> instrumentDescs) throws NumberFormatException {
        LOGGER.info("Applying disambiguatingCriteria - {}", key);
        //if no instrument has a positive value for the criteria, return the input list so that other criteria can be applied
        List<InstrumentDesc> sortedInstrumentDescs = instrumentDescs.stream()
                .filter(x -> x.getQuote().containsKey(key) && Double.parseDouble((String) x.getQuote().get(key)) > 0)
                .collect(Collectors.toList());
        // When no instrument has a positive value, the input is returned unchanged so that the
        // next criterion can still narrow the list.
        if (sortedInstrumentDescs.isEmpty()) {
            LOGGER.warn("either {} is missing in MDS response or it's value is not in double format. skipping this disambiguatingCriteria", key);
            return instrumentDescs;
        }


        //disregard '0' value for a disambiguatingCriteria/max value, and failover to next disambiguatingCriteria.
        sortedInstrumentDescs = instrumentDescs.stream()
                .filter(x -> x.getQuote().containsKey(key) && Double.parseDouble((String) x.getQuote().get(key)) > 0)
                .sorted((o1, o2) -> Double.compare(Double.parseDouble((String) o2.getQuote().get(key)), Double.parseDouble((String) o1.getQuote().get(key))))
                .collect(Collectors.toList());

        if (!sortedInstrumentDescs.isEmpty()) {
            // The one-element array lets the filter lambda capture the maximum. Ties use exact
            // double equality, so "2" and "2.0" count as equal.
            double[] max = {Double.parseDouble((String) sortedInstrumentDescs.get(0).getQuote().get(key))};
            LOGGER.info("Max value of disambiguatingCriteria {} is {}", key, max[0]);
            return sortedInstrumentDescs.stream()
                    .filter(x -> max[0] == Double.parseDouble((String) x.getQuote().get(key)))
                    .collect(Collectors.toList());
        } else {
            LOGGER.warn("no instruments found after disambiguatingCriteria - {}", key);
            return Collections.emptyList();
        }
    }

    /**
     * The list order sets the order in which criteria are applied.
     */
    public void setDisambiguatingCriteria(List<String> disambiguatingCriteria) {
        this.disambiguatingCriteria = disambiguatingCriteria;
    }

    public void setMdsQuoteToPayloadMap(List<List<String>> mdsQuoteToPayloadMap) {
        this.mdsQuoteToPayloadMap = mdsQuoteToPayloadMap;
    }

    public void setMdsSecurityToPayloadMap(List<List<String>> mdsSecurityToPayloadMap) {
        this.mdsSecurityToPayloadMap = mdsSecurityToPayloadMap;
    }

    public void setMdsMarketToPayloadMap(String mdsMarketToPayloadMap) {
        this.mdsMarketToPayloadMap = mdsMarketToPayloadMap;
    }

    public void setMdsSegmentToPayloadMap(String mdsSegmentToPayloadMap) {
        this.mdsSegmentToPayloadMap = mdsSegmentToPayloadMap;
    }

    public void setMdsSourceIDToPayloadMap(String mdsSourceIDToPayloadMap) {
        this.mdsSourceIDToPayloadMap = mdsSourceIDToPayloadMap;
    }

    public void setMdsInstrumentIdToPayloadMap(String mdsInstrumentIdToPayloadMap) {
        this.mdsInstrumentIdToPayloadMap = mdsInstrumentIdToPayloadMap;
    }

    public void setMdsAssetClassToPayloadMap(String mdsAssetClassToPayloadMap) {
        this.mdsAssetClassToPayloadMap = mdsAssetClassToPayloadMap;
    }

    public void setMdsExchangeNameToPayload(String mdsExchangeNameToPayload) {
        this.mdsExchangeNameToPayload = mdsExchangeNameToPayload;
    }

    public Map<String, List<String>> getCurrencyAlternates() {
        return currencyAlternates;
    }

    /**
     * Replaces the default empty map; input currencies without an entry get no alternate lookup
     * and a factor of "1".
     */
    public void setCurrencyAlternates(Map<String, List<String>> currencyAlternates) {
        this.currencyAlternates = currencyAlternates;
    }

    public boolean isCurrencyAlternatesFlag() {
        return currencyAlternatesFlag;
    }

    /**
     * Switching this off also makes a missing CURRENCY harmless, because selection then relies
     * only on markets and disambiguation.
     */
    public void setCurrencyAlternatesFlag(boolean currencyAlternatesFlag) {
        this.currencyAlternatesFlag = currencyAlternatesFlag;
    }
}
