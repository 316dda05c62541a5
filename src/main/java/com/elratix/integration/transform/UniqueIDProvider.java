/*
 * Replaces order and execution IDs in data events with random UUIDs and remaps related ID fields
 * through two caches from original order IDs to the UUIDs issued for them. process calls
 * processEvent, which lazily builds the caches, lets control events through, and sends data events
 * by EVENTTYPE to the order or execution path; only a present result goes on to the listener. Both
 * caches are static, so every instance shares them, while the duplicate-check maps belong to each
 * instance. Each cache miss loads through the dao of the instance that built the cache.
 */
package com.elratix.integration.transform;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.elratix.integration.dao.ClientAdapterDAO;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link DataEventProcessor} that does the following operations on incoming {@link DataEvent}.
 * <p>
 * <ul>
 *  <li>New unique ID for execution</li>
 *  <li>New unique ID for order</li>
 *  <li>Setting unique ID to the new message field and set original ID to another field</li>
 *  <li>Maintaining a cache of original order IDs to unique order IDs.</li>
 * </ul>
 *</p>
 *
 * Warning: Do not use this on any spring app that has multiple worker threads
 */
public class UniqueIDProvider implements DataEventProcessor, Serializable{
    private static final Logger LOGGER = LogManager.getLogger(UniqueIDProvider.class);
    /**
     * Static, so a change through setCacheSize reaches every instance, but only caches built after
     * the change use it.
     */
    private static Integer cacheSize = 100000;
    private Boolean rootOrderIdFlag = true; //If we are going to use root order id
    private String displayOrderId="DISPLAYORDERID";
    private String orderId="CLORDID";
    private String originalOrderId="ORIGCLORDID";
    private String executionId="EXECID";
    private String displayExecutionId="DISPLAYEXECID";
    private String rootOrderId= "ROOTORDID";
    private String parentOrderId= "PARENTORDID";
    /**
     * Unlike the other field names this one is fixed: it holds an execution's order ID as it
     * arrived, before remapping.
     */
    public static final String EXECUTION_DISPLAY_ORDER_ID = "EXEC_DISPLAY_ORDERID";
    private DataEventProcessor listener;
    private DataEventProcessor failureLogger;

    private ClientAdapterDAO dao;

    private boolean orderDuplicationCheckActive = false;
    private boolean executionDuplicationCheckActive = false;
    private List<String> uniqueFieldsForOrdersDuplicateCheck = new ArrayList<>();
    private List<String> uniqueFieldsForExecutionsDuplicateCheck = new ArrayList<>();
    /**
     * Used as sets: only keys matter, values are always null, and entries are never removed, so
     * they grow with each distinct key.
     */
    private final Map<String, Object> ordersUniqueMap = new HashMap<>();
    private final Map<String, Object> executionsUniqueMap = new HashMap<>();

    private boolean shouldFailOnUnknownEventType = false;

    /**
     * Built on the first processEvent call and kept for the life of the class; clearCache empties
     * them but does not rebuild them.
     */
    private static LoadingCache<String, String> orderIdCache;
    private static LoadingCache<String, String> rootOrderIdCache;

    /**
     * The anonymous loader keeps a reference to this instance, so every later miss, from any
     * instance, uses this instance's dao.
     */
    private void initOrderIdCache() {
        LOGGER.info("Init of order cache");
        orderIdCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .build(
                        new CacheLoader<String, String>() {
                            @Override
                            @ParametersAreNonnullByDefault
                            public String load(String s) {
                                return dao.getOrderIdFromDisplayId(s);
                            }
                        });
    }

    private void initRootOrderIdCache() {
        LOGGER.info("Init of root order cache");
        rootOrderIdCache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .build(
                        new CacheLoader<String, String>() {
                            @Override
                            @ParametersAreNonnullByDefault
                            public String load(String s) {
                                return dao.getRootOrderIdFromDisplayId(s);
                            }
                        });
    }
    /**
     * {@inheritDoc}
     */
    @Override

    public boolean process(DataEvent payload) throws Exception{
        // A failure or duplicate yields an empty result, and false is returned without calling the
        // listener; otherwise the listener's answer is returned.
        Optional<DataEvent> res = processEvent(payload);
        if(res.isPresent()){
            return listener.process(res.get());
        }
        return false;
    }

    public Optional<DataEvent> processEvent(DataEvent dataEvent){
        // The null checks let the first caller build each cache, so cacheSize must be set before
        // the first event.
        if(orderIdCache == null){
            initOrderIdCache();
        }
        if(rootOrderIdCache == null){
            initRootOrderIdCache();
        }
        // A missing header makes the switch throw NullPointerException, because switching on a
        // null enum does so.
        EventType thisEvent = (EventType) dataEvent.getHeaderField(HeaderFields.EVENTCATEGORY);
        switch(thisEvent){
            case CONTROL_EVENT:
                return Optional.of(dataEvent);
            case DATA_EVENT:
                return generateUniqueId(dataEvent);
            default:
                LOGGER.error("Unknown message type. Sending to failure LOGGER.");
                sendToFailureLog(dataEvent, "Unknown EVENTCATEGORY " + thisEvent);
                return Optional.empty();
        }
    }
    private Optional<DataEvent> generateUniqueId(DataEvent dataEvent) {
        // String.valueOf turns a missing EVENTTYPE into the text "null", which matches no type and
        // falls through to the unknown-type handling.
        String eventtype = String.valueOf(dataEvent.getDataField("EVENTTYPE"));
        if (eventtype.equals("ORDER") || eventtype.equals("AMEND") || eventtype.equals("CANCEL") || eventtype.equals("RFQ") || eventtype.equals("QR")) {
            return generateUniqueIdForOrder(dataEvent);
        }
        if (eventtype.equals("EXEC") || eventtype.equals("SWP")) {
            return generateUniqueIdForExecution(dataEvent);
        }
        if (shouldFailOnUnknownEventType) {
            LOGGER.error("Unknown message type. Sending to failure LOGGER.");
            sendToFailureLog(dataEvent, "Unknown EVENTTYPE: " + eventtype);
            return Optional.empty();
        } else {
            LOGGER.warn("Unknown EVENTTYPE: " + eventtype);
            return Optional.of(dataEvent);
        }
    }

    private Optional<DataEvent> generateUniqueIdForExecution(DataEvent dataEvent) {
        // The duplicate check runs before any field is changed, so a rejected event reaches the
        // failure log as it arrived.
        if(isDuplicateExecution(dataEvent)) return Optional.empty();
        //copy the execID to new field
        dataEvent.setDataField(displayExecutionId, dataEvent.getDataField(executionId));
        //create new id for executionID
        String newID = String.valueOf(UUID.randomUUID());
        dataEvent.setDataField(executionId, newID);
        //get corresponding orderID
        if(dataEvent.getDataField(orderId) != null){
            // The order ID is copied aside first, then replaced by the UUID that the order path
            // cached under it, or by the dao's answer when the cache misses.
            try {
                dataEvent.setDataField(EXECUTION_DISPLAY_ORDER_ID,dataEvent.getDataField(orderId));
                dataEvent.setDataField(orderId,orderIdCache.get((String)dataEvent.getDataField(orderId)));
            } catch (ExecutionException e){
                LOGGER.error("Error retrieving data from cache for: " + dataEvent.getDataField(originalOrderId),e);
                return Optional.empty();
            }
        }
        return Optional.of(dataEvent);
    }

    private Optional<DataEvent> generateUniqueIdForOrder(DataEvent dataEvent) {
        // Runs before the null check below, so an event missing its order ID is still recorded as
        // a seen key.
        if (isDuplicateOrder(dataEvent))
            return Optional.empty();
        String originalID = (String)dataEvent.getDataField(orderId);
        //copy the original id to the new field
        dataEvent.setDataField(displayOrderId, originalID);
        //now make the new key
        String newID = String.valueOf(UUID.randomUUID());
        //now do the key shuffle, the key differs depending on the event type
        try {
            if (originalID == null) {
                String msg = "Missing required field name: " + orderId;
                LOGGER.error(msg);
                sendToFailureLog(dataEvent, msg);
                return Optional.empty();
            }
            // Example: ORDER with CLORDID A gets UUID u1 as CLORDID and ROOTORDID and caches A to
            // u1 in both caches; a later AMEND with CLORDID B and ORIGCLORDID A gets u1 for both
            // ORIGCLORDID and ROOTORDID, and B is cached to a new u2.
            String eventType = String.valueOf(dataEvent.getDataField("EVENTTYPE"));
            if (eventType.equals("ORDER") || eventType.equals("RFQ") || eventType.equals("QR")) {
                dataEvent.setDataField(rootOrderId, newID); //when original order set its own unique id
                if(rootOrderIdFlag) rootOrderIdCache.put(originalID, newID);
            } else if (eventType.equals("AMEND") || eventType.equals("CANCEL")) {
                // The debug lookup uses the same key as the next step, so a miss is loaded and
                // cached here first.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Getting data from cache: " + dataEvent.getDataField(originalOrderId) + "  ==>  " + orderIdCache.get(dataEvent.getDataField(originalOrderId) == null ? originalID : (String)dataEvent.getDataField(originalOrderId)));
                }
                // Without ORIGCLORDID the event's own CLORDID is used, which works only because
                // the cache still holds its earlier UUID until the put below.
                String origID = dataEvent.getDataField(originalOrderId) == null ? originalID : (String)dataEvent.getDataField(originalOrderId);
                //get corresponding orderID
                dataEvent.setDataField(originalOrderId, orderIdCache.get(origID));
                //get corresponding root orderID
                if(rootOrderIdFlag)dataEvent.setDataField(rootOrderId, rootOrderIdCache.get(dataEvent.getDataField(rootOrderId) == null ? origID : (String)dataEvent.getDataField(rootOrderId)));
            } else {
                LOGGER.warn("Got unknown event type: " + eventType + " for order id: " + newID);
            }
            // A parent order ID is remapped through the same order cache, so the parent must have
            // been seen earlier or be known to the dao.
            if(dataEvent.getDataField(parentOrderId) != null)
                dataEvent.setDataField(parentOrderId,orderIdCache.get((String)(String)dataEvent.getDataField(parentOrderId)));
            //now put the new ID in cache
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Putting data to cache: " + originalID + "  ==>  " + newID);
            }
            // The put comes after all lookups, so an amend or cancel that reuses its CLORDID first
            // reads the previous UUID and then replaces it.
            orderIdCache.put(originalID, newID);
            dataEvent.setDataField(orderId, newID);
        } catch (ExecutionException e) {
            LOGGER.error("Error retrieving data from cache for: " + dataEvent.getDataField(originalOrderId), e);
            return Optional.empty();
        }
        return Optional.of(dataEvent);
    }

    /**
     * The key is kept only for the first event that produces it; later matches go to the failure
     * log and return true.
     */
    private boolean isDuplicateOrder(DataEvent dataEvent) {
        if(!orderDuplicationCheckActive){
            return false;
        }

        // Each field value is prefixed with its length, and a missing field appends "null". An
        // empty field list makes every event after the first a duplicate.
        StringBuilder key = new StringBuilder();
        // The length prefix keeps values apart, so "ab","c" gives 2:ab1:c and "a","bc" gives
        // 1:a2:bc.
        for(String field : uniqueFieldsForOrdersDuplicateCheck){
            String value = String.valueOf(dataEvent.getDataField(field));
            key.append(value.length()).append(':').append(value);
        }

        String keyString = key.toString();
        if(ordersUniqueMap.containsKey(keyString)){
            LOGGER.warn(String.format("Duplicate message with key: %s", keyString));
            sendToFailureLog(dataEvent, "Duplicate message.");
            return true;
        }

        ordersUniqueMap.put(keyString, null);
        return false;
    }

    /**
     * Same keying as isDuplicateOrder, but over the execution field list and a separate map, so an
     * order and an execution never collide.
     */
    private boolean isDuplicateExecution(DataEvent dataEvent){
        if(!executionDuplicationCheckActive){
            return false;
        }

        StringBuilder key = new StringBuilder();
        for(String field : uniqueFieldsForExecutionsDuplicateCheck){
            String value = String.valueOf(dataEvent.getDataField(field));
            key.append(value.length()).append(':').append(value);
        }

        String keyString = key.toString();
        if(executionsUniqueMap.containsKey(keyString)){
            LOGGER.warn(String.format("Duplicate message with key: %s", keyString));
            sendToFailureLog(dataEvent, "Duplicate message.");
            return true;
        }

        executionsUniqueMap.put(keyString, null);
        return false;
    }

    /**
     * Size of the different required caches. The same cacheSize will be used for all caches.
     * @param cacheSize
     */
    public void setCacheSize(Integer cacheSize) {
        // Writes the static field, so the last value set by any instance wins, and caches already
        // built keep their old size.
        UniqueIDProvider.cacheSize = cacheSize;
    }

    /**
     * The next subscriber where the data will be sent to.
     *
     * @param listener the listener to set
     */
    public void setListener(DataEventProcessor listener) {
        // Must be set before process is called with an event that passes, since process calls it
        // without a null check.
        this.listener = listener;
    }

    /**
     * Set Failure LOGGER
     * @param failureLogger
     */
    public void setFailureLogger(DataEventProcessor failureLogger){
        this.failureLogger = failureLogger;
    }

    public void setOrderDuplicationCheckActive(boolean orderDuplicationCheckActive) {
        this.orderDuplicationCheckActive = orderDuplicationCheckActive;
    }

    public void setExecutionDuplicationCheckActive(boolean executionDuplicationCheckActive) {
        this.executionDuplicationCheckActive = executionDuplicationCheckActive;
    }

    /**
     * The list is kept by reference, and its order fixes the key layout, so listing the same
     * fields in another order gives different keys.
     */
    public void setUniqueFieldsForOrdersDuplicateCheck(List<String> uniqueFieldsForOrdersDuplicateCheck) {
        this.uniqueFieldsForOrdersDuplicateCheck = uniqueFieldsForOrdersDuplicateCheck;
    }

    public void setUniqueFieldsForExecutionsDuplicateCheck(List<String> uniqueFieldsForExecutionsDuplicateCheck) {
        this.uniqueFieldsForExecutionsDuplicateCheck = uniqueFieldsForExecutionsDuplicateCheck;
    }

    public void setDisplayOrderId(String displayOrderId) {
        this.displayOrderId = displayOrderId;
    }

    /**
     * Each of these setters names a data field that the event is read from or written to; changing
     * one changes where IDs are found and stored.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOriginalOrderId(String originalOrderId) {
        this.originalOrderId = originalOrderId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public void setDisplayExecutionId(String displayExecutionId) {
        this.displayExecutionId = displayExecutionId;
    }

    public void setRootOrderId(String rootOrderId) {
        this.rootOrderId = rootOrderId;
    }

    public void setParentOrderId(String parentOrderId){this.parentOrderId = parentOrderId;}

    /**
     * Only the dao of the instance that first builds the caches is used by their loaders.
     */
    public void setDao(ClientAdapterDAO dao) {
        this.dao = dao;
    }

    public void setShouldFailOnUnknownEventType(boolean shouldFailOnUnknownEventType) {
        this.shouldFailOnUnknownEventType = shouldFailOnUnknownEventType;
    }

    /**
     * When false, new orders skip the root cache and amends and cancels keep their ROOTORDID as it
     * arrived.
     */
    public void setRootOrderIdFlag(boolean rootOrderIdFlag){ this.rootOrderIdFlag = rootOrderIdFlag; }

    private void sendToFailureLog(DataEvent payload, String exceptionmessage) {
        // The reason travels in the LAST_EXCEPTION header; any exception from the failure logger
        // is logged and dropped so the caller can still return its result.
        payload.setHeaderField(HeaderFields.LAST_EXCEPTION, exceptionmessage);
        try {
            if (failureLogger != null) {
                failureLogger.process(payload);
            } else {
                LOGGER.error("No Failure LOGGER has been set for this bean.");
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't send to failure LOGGER: ", e);
        }
    }

    /**
     * Empties both shared caches but leaves the duplicate-check maps and the cache objects, so a
     * new cacheSize is not applied.
     */
    static void clearCache(){
        if(orderIdCache != null){
            orderIdCache.invalidateAll();
        }
        if(rootOrderIdCache != null){
            rootOrderIdCache.invalidateAll();
        }

    }
}
