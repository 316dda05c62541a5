package com.elratix.integration.fixlifecycle.quickfix;

import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.fixlifecycle.quickfix.util.MicrosecondDateFunctions;
import com.elratix.integration.util.DataEnum;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import quickfix.Application;
import quickfix.DoNotSend;
import quickfix.Field;
import quickfix.FieldMap;
import quickfix.FieldNotFound;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Message;
import quickfix.MessageCracker;
import quickfix.RejectLogon;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.UnsupportedMessageType;
import quickfix.field.ApplVerID;
import quickfix.field.MsgSeqNum;
import quickfix.field.SenderCompID;
import quickfix.field.SenderSubID;
import quickfix.field.TargetSubID;
import quickfix.fix42.ExecutionReport;
import quickfix.fix42.NewOrderSingle;
import quickfix.fix42.OrderCancelReplaceRequest;
import quickfix.fix42.OrderCancelRequest;

/**
 * QuickFIX/J application that cracks incoming FIX 4.2 application messages into the onMessage
 * overloads below. It turns NewOrderSingle, OrderCancelRequest, OrderCancelReplaceRequest and
 * ExecutionReport into DataEvents by reflection. A type is handled only when its listener is set.
 */
public class Fix42MessageHandler extends MessageCracker implements Application {
    private static final ApplVerID FIX_42 = new ApplVerID(ApplVerID.FIX42);

    private final Logger log = LogManager.getLogger(this.getClass());

    private DataEventProcessor orderListener;
    private DataEventProcessor amendListener;
    private DataEventProcessor cancelListener;
    private DataEventProcessor executionListener;

    /**
     * Standard FIX header tags, read by number: 50 is SenderSubID and 57 is TargetSubID.
     */
    private static final int SENDER_SUB_ID = SenderSubID.FIELD;
    private static final int TARGET_SUB_ID = TargetSubID.FIELD;

    // Flag to indicate whether we should include the SubID fields within the data of any published events
    private boolean includeSubIDs;

    // Flag to indicate whether the fix field output should be transposed into UPPERCASE
    private boolean enforceUpperCaseFieldnames;

    // If we use microsecond precision then we may need a different set of methods
    private final DataEnum.PRECISION precision = GlobalConfig.getProperty("global.redeye.precision") == null ? DataEnum.PRECISION.MILLISECOND :
            DataEnum.PRECISION.valueOf(GlobalConfig.getProperty("global.redeye.precision"));



    /**
     * Configure whether the fix messages should include the SubID fields as part of the data() component
     * of any events published (defaults to false)
     * @param includeSubIDs boolean value indicating whether the SubID values should be available
     */
    public void setIncludeSubIDs(boolean includeSubIDs) {
        this.includeSubIDs = includeSubIDs;
    }

    /**
     * Configure this instance to convert all fix fieldnames to UPERCASE
     * @param enforceUpperCaseFieldnames boolean flag indicating whether all fieldnames should be converted to UC
     */
    public void setEnforceUpperCaseFieldnames(boolean enforceUpperCaseFieldnames) {
        if (enforceUpperCaseFieldnames)
        log.warn("Force uppercase was set so all fix fields will appear in BLOCK UPPER CASE - please ensure this does not conflict with your adapter mapping rules.");
        this.enforceUpperCaseFieldnames = enforceUpperCaseFieldnames;
    }

    public void onCreate(SessionID sessionID) {
        Session.lookupSession(sessionID).getLog().onEvent("onCreate method called");
    }

    public void onLogon(SessionID sessionID) {
        Session.lookupSession(sessionID).getLog().onEvent("onLogon method called");
    }

    public void onLogout(SessionID sessionID) {
        Session.lookupSession(sessionID).getLog().onEvent("onLogout method called");
    }

    public void toAdmin(Message message, SessionID sessionID) {
        Session.lookupSession(sessionID).getLog().onEvent("toAdmin method called");
    }

    public void toApp(Message message, SessionID sessionID) throws DoNotSend {
        Session.lookupSession(sessionID).getLog().onEvent("toApp method called");
    }

    public void fromAdmin(Message message, SessionID sessionID)
            throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
            RejectLogon {
        Session.lookupSession(sessionID).getLog().onEvent("fromAdmin method called");
    }

    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound,
            IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {


        Session.lookupSession(sessionID).getLog().onEvent("fromApp method called");

        // Only UnsupportedMessageType is absorbed here. FieldNotFound, IncorrectDataFormat and
        // IncorrectTagValue from crack still propagate to the engine.
        try {
            crack(message, sessionID);
        } catch (UnsupportedMessageType umt){
            // Ignore unsupported message types without sending a reject back
            if (log.isTraceEnabled())
                log.error("Ignoring unsupported message type " + message.getHeader().getString(35) + " - will NOT send BMR ");
        }
    }

    private void sendMessage(SessionID sessionID, Message message) {
        Session.lookupSession(sessionID).getLog().onEvent("sendMessage method called");
    }

    // This map stores the FixFieldConfiguration wrapper objects that define the message types handled by this
    // implementation, keyed by their message class name

    static Map<String, FixFieldConfiguration> fixMessageConfigurationMap = new HashMap<String, FixFieldConfiguration>();

    /**
     * Keyed by messageClass, so a later configuration for the same class replaces an earlier one.
     * The map is static and shared by every instance. init looks entries up by fully qualified
     * name, such as quickfix.fix42.NewOrderSingle, and needs one for each listener that is set.
     */
    public void setHandledMessages(List<FixFieldConfiguration> fixMessageConfigurations) {

        for (FixFieldConfiguration config : fixMessageConfigurations) {
            fixMessageConfigurationMap.put(config.messageClass, config);
        }

    }

    // Setup the cache of method maps that will be used to extract data from messages
    // Data is cached from the message structure definitions, which are injected in
    // this class before the init method is called

    //Build in the index and types for the methodMap hash
    static Map<String, Method>[] methodMap = new HashMap[4];
    /**
     * Slots into methodMap. A slot stays null while its listener is null, which is why each
     * onMessage returns before using it. methodMap is static, so the last init to run decides the
     * getters for all instances.
     */
    public static final int NEW_ORDER_SINGLE_INDEX = 0;
    public static final int ORDER_CANCEL_REQUEST_INDEX = 1;
    public static final int ORDER_CANCEL_REPLACE_REQUEST_INDEX = 2;
    public static final int EXECUTION_REPORT_INDEX = 3;


    /**
     * Must run after the listener setters and setHandledMessages, because a message type is
     * enabled here only if its listener is already non-null at this point.
     */
    public void init() {

        if (orderListener != null) {
            methodMap[NEW_ORDER_SINGLE_INDEX] = new HashMap<String, Method>();
            FixFieldConfiguration orderConfig = fixMessageConfigurationMap.get("quickfix.fix42.NewOrderSingle");
            registerMessageClass(orderConfig.fields, orderConfig.messageClass, methodMap[NEW_ORDER_SINGLE_INDEX]);
            log.info("Fix42MessageHandler added support for NewOrderSingle messages");
        } else {
            log.info("Disabled support for NewOrderSingle messages");
        }

        if (cancelListener != null) {
            methodMap[ORDER_CANCEL_REQUEST_INDEX] = new HashMap<String, Method>();
            FixFieldConfiguration orderCancelRequestConfig = fixMessageConfigurationMap.get("quickfix.fix42.OrderCancelRequest");
            registerMessageClass(orderCancelRequestConfig.fields, orderCancelRequestConfig.messageClass, methodMap[ORDER_CANCEL_REQUEST_INDEX]);
            log.info("Fix42MessageHandler added support for OrderCancelRequest messages");
        } else {
            log.info("Disabled support for OrderCancelRequest messages");
        }

        if (amendListener != null) {
            methodMap[ORDER_CANCEL_REPLACE_REQUEST_INDEX] = new HashMap<String, Method>();
            FixFieldConfiguration orderCancelReplaceRequestConfig = fixMessageConfigurationMap.get("quickfix.fix42.OrderCancelReplaceRequest");
            registerMessageClass(orderCancelReplaceRequestConfig.fields, orderCancelReplaceRequestConfig.messageClass, methodMap[ORDER_CANCEL_REPLACE_REQUEST_INDEX]);
            log.info("Fix42MessageHandler added support for OrderCancelReplaceRequest messages");
        } else {
            log.info("Disabled support for OrderCancelReplaceRequest messages");
        }

        if (executionListener != null) {
            methodMap[EXECUTION_REPORT_INDEX] = new HashMap<String, Method>();
            FixFieldConfiguration executionReportConfig = fixMessageConfigurationMap.get("quickfix.fix42.ExecutionReport");
            registerMessageClass(executionReportConfig.fields, executionReportConfig.messageClass, methodMap[EXECUTION_REPORT_INDEX]);
            log.info("Fix42MessageHandler added support for ExecutionReport messages");
        } else {
            log.info("Disabled support for ExecutionReport messages");
        }


        log.info("Fix42MessageHandler initialized");

    }

    /**
     * Fills getterMethodMap with upper-case field name to getter, plus "ISSET_" + name to the
     * matching isSet method. For example, CLORDID maps to getClOrdID and ISSET_CLORDID maps to
     * isSetClOrdID. CUSTOM_ names map to FieldMap.getString(int). Configured names must already be
     * upper case, because contains compares against the upper-cased getter suffix.
     */
    private void registerMessageClass(List<String> fieldNames, String classname, Map<String, Method> getterMethodMap) {
        // Work on a copy so the caller's list is not changed. Whatever is left after matching is
        // the set of unbound names.
        List<String> localList = new ArrayList(fieldNames);
        Class c = null;

        try {
            c = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not load class of type " + classname + " please check the classpath, and ensure the class name is fully qualified");
        }

        // getMethods includes public inherited getters. Only those whose upper-cased suffix is
        // configured are bound.
        for (Method method : c.getMethods()) {
            if (method.getName().matches("get.*")) {

                String fieldName = method.getName().substring(3);

                if (fieldNames.contains(fieldName.toUpperCase())) {

                    getterMethodMap.put(fieldName.toUpperCase(), method);
                    // Also whenever a getter is available, we also probe to see if there is an isSet method, so we can only
                    // extract fields that have been set (and not extract nulls for values that have been omitted
                    Method isSetMethod = null;
                    try {
                        // Uses the getter suffix in its original case, so getClOrdID pairs with
                        // isSetClOrdID. Throwing here aborts init.
                        isSetMethod = c.getMethod("isSet" + fieldName);
                        getterMethodMap.put("ISSET_" + fieldName.toUpperCase(), isSetMethod);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("Internal error: No a getter but no setter is available for field " + fieldName + " so it will not be available in the output");
                    }

                    // We make sure to remove from the list as we successfully bind the method
                    localList.remove(fieldName.toUpperCase());
                }
            }
        }

        // Names still present matched no getter on the class.
        for (String item : localList) {
            // Any remaining CUSTOM_XXX field is read by its numeric tag through FieldMap.getString
            if (!item.toUpperCase(Locale.ENGLISH).startsWith("CUSTOM_")) {
                log.warn("Cannot find field '" + item + "' on class " + classname);
            } else {
                Method getMethod = null;
                try {
                    // Message types inherit from FieldMap, so this method can be invoked on any of
                    // them. The tag comes later from the key suffix.
                    getMethod = FieldMap.class.getMethod("getString", new Class[]{int.class});
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                // Upper-cased so handleMessage's case-sensitive startsWith("CUSTOM_") and
                // substring(7) line up with the key.
                getterMethodMap.put(item.toUpperCase(), getMethod);
            }
        }

        // With microsecond precision, TRANSACTTIME is read through a static helper method instead of the
        // message's own getter

        switch (precision) {
            // Overrides any getter bound for TRANSACTTIME. The key is put only if a TRANSACTTIME
            // getter was bound. handleMessage calls this static helper with a null target and the
            // message as its argument.
            case MICROSECOND:
                try {
                    if (getterMethodMap.containsKey("ISSET_TRANSACTTIME"))
                        getterMethodMap.put("TRANSACTTIME", MicrosecondDateFunctions.class.getDeclaredMethod("getMicrosecondDateField", new Class[]{Object.class}));
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }


    }



    /**
     * Builds one DataEvent with ORIGINATOR_ID set to id. Standard fields go into data only when
     * their isSet method returns true, so omitted fields are absent rather than null. A missing
     * custom tag is skipped in the same way. Iteration follows HashMap order, which is
     * unspecified.
     */
    private DataEvent handleMessage(String id, Object messageObject, Map<String, Method> messageMethodMap) {
        Object[] nullArgs = new Object[]{};

        DataEvent dataEvent = new DataEvent();

        dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID, id);

        // SubIDs (if sent) are not part of the message body, but within the header. If the SubID fields are
        // absent, this will be fine, in the same way we would ignore any other missing fields.

        if (includeSubIDs) {

            // Every onMessage overload passes a quickfix.fix42 message, so this cast holds for all
            // four types.
            quickfix.fix42.Message message = (quickfix.fix42.Message) messageObject;
            try {
                // Stored under fixed upper-case keys, whatever enforceUpperCaseFieldnames is set
                // to.
                dataEvent.setDataField("SENDER_SUB_ID", message.getHeader().getString(SENDER_SUB_ID));
            } catch (FieldNotFound fieldNotFound) {
                log.debug("No SENDER_SUB_ID found - will not be available downstream");
            }

            try {
                dataEvent.setDataField("TARGET_SUB_ID", message.getHeader().getString(TARGET_SUB_ID));
            } catch (FieldNotFound fieldNotFound) {
                log.debug("No TARGET_SUB_ID found - will not be available downstream");
            }
        }



        for (String key : messageMethodMap.keySet()) {

            // Ignore keys that represent helper objects, they are used within the main loop
            if (key.startsWith("ISSET_")) continue;

            if (key.startsWith("CUSTOM_")) {
                try {

                    Method getterMethod = messageMethodMap.get(key);
                    // Strips the 7-character "CUSTOM_" prefix, so CUSTOM_9001 reads tag 9001. The
                    // suffix must be a decimal number. A NumberFormatException is not caught here;
                    // it reaches onMessage's catch, and the whole event is dropped.
                    Integer customKey = Integer.valueOf(key.substring(7));
                    String result = (String) getterMethod.invoke(messageObject, customKey);
                    dataEvent.setDataField(key, result);

                } catch (IllegalAccessException e) {
                    // Log an internal error
                    log.error("Fix42MessageHandler Internal error processing a message ", e);
                } catch (InvocationTargetException e) {
                    // If it is a FieldNotFound wrapped exception just log at DEBUG as this does not represent an error condition (just omitted data)
                    // otherwise this is an unexpected error
                    Throwable underlying = e.getCause();
                    if (underlying instanceof FieldNotFound){
                        log.debug(" No custom field on message)");
                    }
                    else
                        log.error("Fix42MessageHandler Internal error processing a message ", e);
                }


            } else {
                Method isSetMethod = messageMethodMap.get("ISSET_" + key);
                try {
                    // Checking isSet first avoids calling a getter that would throw FieldNotFound
                    // for an omitted field.
                    Boolean isFieldSet = (Boolean) isSetMethod.invoke(messageObject, nullArgs);
                    if (isFieldSet) {
                        Method getterMethod = messageMethodMap.get(key);
                        Field result = null;

                        switch (precision) {
                            case MICROSECOND:
                                if (key.equals("TRANSACTTIME")) {
                                    // Static helper, invoked with a null target and the message
                                    // passed as its single argument.
                                    result = (Field) getterMethod.invoke(null, messageObject);
                                } else
                                    result = (Field) getterMethod.invoke(messageObject, nullArgs);
                                break;

                            default:
                                result = (Field) getterMethod.invoke(messageObject, nullArgs);

                        }
                        if (enforceUpperCaseFieldnames) {
                            dataEvent.getData().put(key.toUpperCase(), result.getObject());
                        } else
                            dataEvent.getData().put(key, result.getObject());
                    }

                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Log an internal error
                    log.error("Fix42MessageHandler Internal error processing a message ", e);
                }
            }

        }

         return dataEvent;
    }


    //Header field templates read from incoming messages
     SenderCompID senderCompIdField = new SenderCompID();
     /**
      * getField writes into these shared instances and returns them. Each id string is built
      * straight from them before the next call reuses them.
      */
     MsgSeqNum msgSeqNumField = new MsgSeqNum();


    public void onMessage(NewOrderSingle order, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {

        // This return must stay ahead of any use of methodMap, because the slot for a disabled
        // type is null.
        if (orderListener == null ) {
            // we have to disable handling of these message types
            return;
        }

        Session.lookupSession(sessionID).getLog().onEvent("onMessage NewOrderSingle method called");

        // Originator id is SenderCompID:MsgSeqNum, for example CLIENTA:42. MsgSeqNum restarts when
        // the session sequence resets, so the id is unique only within one sequence. A missing
        // header field throws here, outside the try, to QuickFIX/J.
        String id = order.getHeader().getField(senderCompIdField).getValue() + ":" + order.getHeader().getField(msgSeqNumField).getValue();

        try {

            // Errors from mapping or from the listener are logged and not rethrown, so the engine
            // still treats the message as processed.
            orderListener.process(handleMessage(id, order, methodMap[NEW_ORDER_SINGLE_INDEX]));

        } catch (Exception e) {
            // Any exception within the handler should be cleanly captured and logged
            log.error("Fix42MessageHandler Internal error processing a NewOrderSingle message ", e);
        }

    }


    /**
     * Same flow as the NewOrderSingle handler, routed to cancelListener.
     */
    public void onMessage(OrderCancelRequest cancelRequest, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {

        if (cancelListener == null) {
            // we have to disable handling of these message types
            return;
        }

        Session.lookupSession(sessionID).getLog().onEvent("onMessage OrderCancelRequest method called");

        String id = cancelRequest.getHeader().getField(senderCompIdField).getValue() + ":" + cancelRequest.getHeader().getField(msgSeqNumField).getValue();

        try {

                cancelListener.process(handleMessage(id, cancelRequest, methodMap[ORDER_CANCEL_REQUEST_INDEX]));

        } catch (Exception e) {
            // Any exception within the handler should be cleanly captured and logged
            log.error("Fix42MessageHandler Internal error processing a OrderCancelRequest message ", e);

        }
    }


    /**
     * Same flow as the NewOrderSingle handler, routed to amendListener.
     */
    public void onMessage(OrderCancelReplaceRequest cancelReplaceRequest, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {

        if (amendListener == null) {
            // we have to disable handling of these message types
            return;
        }

        Session.lookupSession(sessionID).getLog().onEvent("onMessage OrderCancelReplaceRequest method called");

        String id = cancelReplaceRequest.getHeader().getField(senderCompIdField).getValue() + ":" +
                cancelReplaceRequest.getHeader().getField(msgSeqNumField).getValue();

        try {

            amendListener.process(handleMessage(id, cancelReplaceRequest, methodMap[ORDER_CANCEL_REPLACE_REQUEST_INDEX]));

        } catch (Exception e) {
            // Any exception within the handler should be cleanly captured and logged
            log.error("Fix42MessageHandler Internal error processing a OrderCancelReplaceRequest message ", e);

        }
    }

    /**
     * Same flow as the NewOrderSingle handler, routed to executionListener.
     */
    public void onMessage(ExecutionReport executionReport, SessionID sessionID) throws FieldNotFound, UnsupportedMessageType, IncorrectTagValue {

        if (executionListener == null) {
            // we have to disable handling of these message types
            return;
        }

        Session.lookupSession(sessionID).getLog().onEvent("onMessage executionReport method called");

        String id = executionReport.getHeader().getField(senderCompIdField).getValue() + ":" + executionReport.getHeader().getField(msgSeqNumField).getValue();

        try {

            executionListener.process(handleMessage(id, executionReport, methodMap[EXECUTION_REPORT_INDEX]));

        } catch (Exception e) {
            // Any exception within the handler should be cleanly captured and logged
            log.error("Fix42MessageHandler Internal error processing a ExecutionReport message ", e);
        }

    }


    /**
     * Listener setters take effect for message handling only if called before init.
     */
    public void setOrderListener(DataEventProcessor orderListener) {
        this.orderListener = orderListener;
    }

    public void setExecutionListener(DataEventProcessor executionListener) {
        this.executionListener = executionListener;
    }

    public void setCancelListener(DataEventProcessor cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setAmendListener(DataEventProcessor amendListener) {
        this.amendListener = amendListener;
    }

}
