/*
 * Adds interaction statistics to data events. It builds a key from the trader, ISIN and timestamp
 * fields, then looks up that trader's recent interactions for the ISIN through a size- and
 * time-bounded Guava loading cache backed by the DAO. It sets the interaction count and the
 * average score on the event. Control events skip enrichment, and every event, enriched or not, is
 * then forwarded to the listener, whose result is returned. init must run after the cache settings
 * and the DAO are set, because the cache is built from them once.
 */
package com.elratix.integration.enrich;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.redeye.dto.InteractionDTO;
import com.elratix.redeye.interactions.dao.InteractionOperationsDAO;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InteractionEnricher implements DataEventProcessor, DataEventPushSource {

    public static final String NUM_INTERACTIONS = "NUM_INTERACTIONS";
    public static final String AVERAGE_INTERACTION_SCORE = "AVERAGE_INTERACTION_SCORE";
    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(InteractionEnricher.class);
    private int cacheSize = 1000;
    private int cacheExpiryTimeInHrs = 24;
    private DataEventProcessor listener;
    private InteractionOperationsDAO interactionOperationsDAO;
    private String epochTimestampField = "TIMESTAMPINFILEEPOCH";
    /**
     * Built by init and null until then.
     */
    private LoadingCache<InteractionKey, List<InteractionDTO>> interactionDTOCache;


    // "Initialize" cache
    public void init() {

        // Entries are dropped once the cache exceeds cacheSize, or cacheExpiryTimeInHrs after they
        // were loaded. The next lookup after that queries the DAO again.
        interactionDTOCache = CacheBuilder
                .newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(cacheExpiryTimeInHrs, TimeUnit.HOURS)
                .build(
                        new CacheLoader<InteractionKey, List<InteractionDTO>>() {
                            @Override
                            public List<InteractionDTO> load(InteractionKey key) throws Exception {
                                // Runs only on a cache miss, with the date from the key that
                                // caused the miss.
                                List<InteractionDTO> irs = interactionOperationsDAO.getRecentInteractionsForTraderSQL(key.getTraderID(), key.getDate(), key.getIsin());
                                LOGGER.debug("Found interactions: " + irs.toString());
                                return irs;
                            }
                        });
    }

    @Override
    public boolean process(DataEvent dataEvent) throws Exception {

        // The EVENTCATEGORY header must name an EventType constant; any other text makes valueOf
        // throw.
        switch (extractEventType(dataEvent)) {
            case DATA_EVENT:
                //Process Business Event. Extract Trader/ Security/Time Info.
                onDataEvent(dataEvent);
                return listener.process(dataEvent);
            case CONTROL_EVENT:
                LOGGER.debug("CONTROL_EVENT: Will send to listener.");
                return listener.process(dataEvent);
            default:
                // Reached only by EventType constants other than the two handled above.
                throw new AssertionError();
        }

    }

    public void onDataEvent(DataEvent dataEvent) {

        InteractionKey key = getInteractionKeyFromDataEvent(dataEvent);

        // Without a trader, an ISIN and a timestamp, the event passes on unenriched.
        if (key == null) {
            return;
        }
        List<InteractionDTO> interactions = Collections.emptyList();
        try {
            // Loader failures arrive wrapped in ExecutionException. They are logged, the empty
            // default stands, and the event still goes on without the fields.
            interactions = interactionDTOCache.get(key);
        } catch (ExecutionException e) {
            LOGGER.error("Error getting interactions from Cache", e);
        }

        // Skipping empty lists also keeps getAverageInteractionsScore from dividing by zero.
        if (interactions.size() > 0) {
            dataEvent = enrichDataEventWithInteractionInformation(dataEvent, interactions);
        }
    }

    private DataEvent enrichDataEventWithInteractionInformation(DataEvent dataEvent, List<InteractionDTO> interactions) {
        dataEvent.setDataField(NUM_INTERACTIONS, interactions.size());
        dataEvent.setDataField(AVERAGE_INTERACTION_SCORE, getAverageInteractionsScore(interactions));
        return dataEvent;
    }

    private Object getAverageInteractionsScore(List<InteractionDTO> interactions) {
        Double runningScore = 0.0;
        for (InteractionDTO interaction : interactions) {
            runningScore += interaction.getScore();
        }
        // A plain mean: scores 2, 4 and 9 give 15.0 / 3 = 5.0.
        return runningScore / interactions.size();
    }

    public InteractionKey getInteractionKeyFromDataEvent(DataEvent event) {
        Object traderobj = event.getDataField("TRADERID");
        // Whitespace-only values count as empty.
        if (traderobj == null || traderobj.toString().trim().equals("")) {
            LOGGER.debug("TRADERID is null or empty, so will not attempt to find interactions for this dataevent");
            return null;
        }
        Object isinobj = event.getDataField("ISIN");
        if (isinobj == null || isinobj.toString().trim().equals("")) {
            LOGGER.debug("ISIN is null or empty, so will not attempt to find interactions for this dataevent");
            return null;
        }

        Object eventTypeObj = event.getDataField("EVENTTYPE");
        String messageType = eventTypeObj != null ? eventTypeObj.toString() : null;
        boolean order = messageType != null && (messageType.equals("ORDER") || messageType.equals("AMEND") || messageType.equals("CANCEL"));
        boolean exec = messageType != null && (messageType.equals("EXEC"));
        Object epochobj = event.getDataField(epochTimestampField);
        if (epochobj == null) {
            LOGGER.debug(epochTimestampField + " is null or empty, so will not attempt to find interactions for this dataevent");
            return null;
        }
        // The field must hold epoch milliseconds as a whole number; "86400000" gives one day after
        // the epoch. Non-numeric text throws NumberFormatException out of process.
        Date date = new Date(Long.parseLong(epochobj.toString()));

        return new InteractionKey(traderobj.toString(), isinobj.toString(), date);
    }

    private EventType extractEventType(DataEvent dataEvent) {
        return EventType.valueOf(dataEvent.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
    }

    @Override
    public void setListener(DataEventProcessor dataEventProcessor) {
        this.listener = dataEventProcessor;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getCacheExpiryTimeInHrs() {
        return cacheExpiryTimeInHrs;
    }

    public void setCacheExpiryTimeInHrs(int cacheExpiryTimeInHrs) {
        this.cacheExpiryTimeInHrs = cacheExpiryTimeInHrs;
    }

    public InteractionOperationsDAO getInteractionOperationsDAO() {
        return interactionOperationsDAO;
    }

    public void setInteractionOperationsDAO(InteractionOperationsDAO interactionOperationsDAO) {
        this.interactionOperationsDAO = interactionOperationsDAO;
    }

    public String getEpochTimestampField() {
        return epochTimestampField;
    }

    public void setEpochTimestampField(String epochTimestampField) {
        this.epochTimestampField = epochTimestampField;
    }
}
