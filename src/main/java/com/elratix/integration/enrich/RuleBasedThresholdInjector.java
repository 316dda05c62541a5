/*
 * Attaches threshold overrides to data events by testing configured MVEL boolean rules against
 * each event's data map. The first processed event triggers loading. Default thresholds each
 * create an empty rule container under a derived key. Override rows are then turned into rule
 * text, compiled, added to the container with the matching key, and sorted by priority. For each
 * data event, every container's rules are tried in order, and the first match per container adds
 * four strings to a list stored under the threshold-overrides field. Control events pass through
 * unchanged, and the result goes to the listener when one is set.
 */
package com.elratix.integration.enrich;

import com.actimize.fmc.msc.security.EncryptionHelper;
import com.actimize.fmc.msc.security.IEncryption;
import com.niceactimize.thresholds.ReadThresholds;
import com.niceactimize.thresholds.Threshold;
import com.niceactimize.thresholds.ThresholdTypeEnum;
import com.elratix.generated.V1OrderMsg;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

import scala.Option;

public class RuleBasedThresholdInjector implements DataEventProcessor, DataEventPushSource,Serializable {

    private static final String THRESHOLD_OVERRIDES = V1OrderMsg._Fields.THRESHOLD_OVERRIDES.getFieldName();
    private static final Logger LOGGER = LogManager.getLogger(RuleBasedThresholdInjector.class);
    // captures variable, operator and value of each comparison in a rule
    private static final Pattern VARIABLE_REGEX_PATTERN = Pattern.compile("([^=!<>&|\\s]+[^=!<>&|]+)\\s*([=|!<>]{1,2})\\s*['\"]?([^=!<>&|'\"\\s]+)['\"]?");

    /**
     * Containers are created only by loadCurrentThresholds. loadRules only adds to containers that
     * already exist, so an override for a key with no default threshold is dropped.
     */
    private final HashMap<String, RulesContainer> thresholdIdToRulesContainer = new HashMap<>();

    private DataEventProcessor failurelogger;
    private DataSource dataSource;
    private DataEventProcessor listener;
    /**
     * Stays true until initV2 completes, so processEvent loads thresholds and rules when the first
     * event arrives rather than at construction.
     */
    private boolean initFlag = true;
    /**
     * Receives rule compile errors and non-Boolean rule types during loading. Replace it through
     * the setter before the first event is processed.
     */
    private FatalConfigurationFailureHandler fatalConfigurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;
    public RuleBasedThresholdInjector() {

    }

    /**
     * Does nothing; loading happens in initV2.
     */
    public void init(){
    }

    public void initV2(){
        // Thresholds must load first, because loadRules skips any rule whose key has no container
        // yet.
        loadCurrentThresholds();                 //Will find all items in thresholds table
        loadRules();                             //Will find all items in rules table
        initFlag = false;                        // indicates proc variables have been initialized
    }

    private void loadCurrentThresholds() {

        LOGGER.info("Performing initial load of thresholds");
        List<Threshold> thresholds = ReadThresholds.getThresholds(ThresholdTypeEnum.Default());
        for(Threshold thr : thresholds){
            // Rows missing the parameter type, value or identifier are logged and get no
            // container.
            if (thr.parameterTypeId().isDefined() && thr.thresholdValue().isDefined() && thr.thresholdIdentifier().isDefined()){
                final String parameterTypeId = thr.parameterTypeId().get().toString();
                final String thresholdId = thr.thresholdIdentifier().get();
                final String thresholdKey = getThresholdKey(parameterTypeId, thresholdId);
                //Create a new entry in the thresholds map
                RulesContainer rulesContainer = new RulesContainer(thresholdId);
                // A second threshold with the same key replaces the earlier container with a new
                // empty one.
                thresholdIdToRulesContainer.put(thresholdKey, rulesContainer);
            }else {
                LOGGER.warn("This threshold does not contain all values needed: " + thr);
            }
        }
    }

    private String getThresholdId(Option<String> thresholdId) {
        // An absent or null identifier becomes an empty string instead of failing.
        return thresholdId != null && thresholdId.isDefined() ? thresholdId.get() : "";
    }

    private void loadRules() {
        IEncryption encryptor = EncryptionHelper.getEncryptor();
        LOGGER.info("Performing initial load of rules");
        List<Threshold> thresholds = ReadThresholds.getThresholds(ThresholdTypeEnum.Override());  //This list contains the rules

        int ruleCount = 0;
        for (Threshold th : thresholds) {
            // Rows need parameter type, value, entity name, override type and priority; the
            // identifier and description are optional.
            if (th.parameterTypeId().isDefined() && th.thresholdValue().isDefined() && th.entityName().isDefined() && th.overrideTypeCode().isDefined() && th.priority().isDefined()) { //Row needs to have all the fields
                final String parameterTypeId = th.parameterTypeId().get().toString();
                final String thresholdId = getThresholdId(th.thresholdIdentifier());
                final String thresholdValue = th.thresholdValue().get();
                String rule = th.entityName().get();
                final String typeOfOverride = th.overrideTypeCode().get();
                final String thresholdDescription = th.thresholdDescription().isDefined() && null != th.thresholdDescription().get() ? th.thresholdDescription().get() : "";
                final String thresholdKey = getThresholdKey(parameterTypeId, thresholdId);
                // Priority is parsed from its string form, so a non-integer value throws
                // NumberFormatException and aborts the whole load.
                final int priority = Integer.valueOf(String.valueOf(th.priority().get()));

                if (thresholdIdToRulesContainer.get(thresholdKey) == null) {
                    LOGGER.warn("Threshold with ID: " + thresholdKey + " does not exist in the thresholds list - will skip override for this threshold.");
                    continue;
                }

                if(typeOfOverride.equals("R")){
                    // All "@" characters are removed before the rule is scanned and compiled.
                    rule = rule.replace("@", "");
                    // check if any encryption is needed in rules
                    Matcher matcher = VARIABLE_REGEX_PATTERN.matcher(rule);
                    // Group 1 is the variable, group 2 the operator and group 3 the unquoted
                    // value. When RCM thresholds are enabled, encryption is on and the variable is
                    // listed as an encrypted field, the comparison is rewritten with the encrypted
                    // value in double quotes. For example, ACCOUNT == 'abc' becomes
                    // ACCOUNT=="<encrypt(abc)>". String.replace rewrites every identical
                    // occurrence of that comparison text.
                    while (matcher.find()) {
                        String value = matcher.group(3);
                        if (Boolean.parseBoolean(GlobalConfig.getProperty(GlobalConfig.useRcmForThresholds())) && EncryptionHelper.getDoEncrypt() && EncryptionHelper.getPayloadFieldsToEncrypt().contains(matcher.group(1).trim())) {
                            value = encryptor.encrypt(value);
                            rule = rule.replace(matcher.group(0), matcher.group(1) + matcher.group(2) + "\"" + value + "\"");
                        }
                    }
                }
                // Type C treats the whole entity name as a client value. For example, "abc"
                // becomes CLIENT=="abc", encrypted first when CLIENT is an encrypted field.
                if(typeOfOverride.equals("C")){ //Need to append context info to rule
                    if (EncryptionHelper.getDoEncrypt() && EncryptionHelper.getPayloadFieldsToEncrypt().contains("CLIENT")) {
                        rule = "CLIENT==\"" + encryptor.encrypt(rule)+"\"";
                    } else {
                        rule = "CLIENT==\"" +rule+"\"";
                    }
                }
                if(typeOfOverride.equals("I")){ //Need to append context info to rule
                    if (rule.contains(" ") && rule.split(" ").length>1){
                        String[] parts = rule.split(" ");
                        rule = "EXCHANGEID==\""+parts[0]+"\" && SYMBOL==\""+parts[1]+"\"";
                    }else{
                        rule = "SYMBOL==\""+rule+"\"";
                    }
                }
                final Rule compiledRule = checkAndCompileRule(rule, thresholdValue, priority, thresholdDescription);
                thresholdIdToRulesContainer.get(thresholdKey).rules.add(compiledRule);
                ruleCount += 1;
                LOGGER.debug("Loaded rule: " + rule + " with value:" + thresholdValue);
            } else {
                LOGGER.warn("This threshold does not contain all values needed: " + th.parameterTypeId().toString());
            }
        }

        //Now sort each underlying rules container.
        for (RulesContainer rulesContainer : thresholdIdToRulesContainer.values()) {
            // Sorts by ascending priority, so a lower number is tried first. List.sort is stable,
            // so equal priorities keep their load order.
            rulesContainer.rules.sort(Comparator.comparingInt(o -> o.priority));
        }
        LOGGER.info("Successfully loaded " + ruleCount + " rules!");
    }


    /**
     * MVEL.analyze with a fresh ParserContext yields the output type and records every input
     * variable the rule reads. A type other than Boolean is passed to the failure handler. The
     * recorded names become requiredVariables, which later gate evaluation.
     */
    private Rule checkAndCompileRule(String rule,  String thresholdValue, int priority, String thresholdOverrideDescription) {
        ParserContext mvelContext = new ParserContext();

        try {
            //Determine the rule's output type
            Class outputType = MVEL.analyze(rule, mvelContext);
            if (!Boolean.class.equals(outputType)) {
                fatalConfigurationFailureHandler.handleFailure(
                        getClass(),
                        String.format("Invalid rule: %s (Output type is %s, must be Boolean!)", rule, outputType != null ? outputType.getSimpleName() : "NULL"),
                        "Look at your configured rules and check that they all evaluate to Booleans."
                );
            }

            Set<String> expectedInputVariables = mvelContext.getInputs().keySet();
            Serializable compiledRule = MVEL.compileExpression(rule);


            return new Rule(expectedInputVariables, compiledRule, thresholdValue, rule, thresholdOverrideDescription, priority);
        } catch (CompileException e) {
            fatalConfigurationFailureHandler.handleFailure(
                    getClass(),
                    "Invalid rule: " + rule,
                    "The MVEL compiler threw the exception " + e.getMessage()
            );
            return null;
        }
    }

    @Override
    public boolean process(DataEvent payload) throws Exception {
        // Returns the listener's result when a listener is set; with no listener, a non-empty
        // result counts as consumed.
        Optional<DataEvent> res = processEvent(payload);

        if (res.isPresent()) {      // if we get something...
            if (listener != null) { // and we have something to do with it...
                return listener.process(res.get()); // then act
            } else return true;   // didn't generate exception, so consume
        }

        return false;  //Haven't consumed anything
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

        // Lazy loading, guarded by initFlag.
        if (initFlag) {
            initV2();  //Populate proc variables if need be
        }

        // The header value's text must equal an EventType constant name, or valueOf throws
        // IllegalArgumentException.
        EventType thisEvent = EventType.valueOf( payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString() );
        switch (thisEvent) {
            // Control events are returned without evaluating any rule.
            case CONTROL_EVENT:

                break;
            case DATA_EVENT:
                processRulesInjectField(payload);
                break;
            default:
                throw new UnsupportedOperationException("Cannot handle an event of type "+thisEvent);

        }
        return Optional.of(payload);
    }

    /**
     * Check all rules on this payload and if there are any threshold override hits, then add it behind a field
     * @param payload DataEvent from reader
     */
    private void processRulesInjectField(DataEvent payload) {
        // Created only on the first match, so events with no hits gain no field at all.
        ArrayList<String> thresholdOverrides = null;

        // Containers are visited in HashMap order, not load order. Each match appends threshold
        // name, override value, rule text and description, so two matching thresholds give an
        // eight-element list.
        for (RulesContainer rulesContainer : thresholdIdToRulesContainer.values()) {
            for (Rule rule : rulesContainer.rules) {
                Rule thresholdOverride = evaluateRuleAndGetThresholdOverride(rule, payload);
                if (thresholdOverride != null) {
                    if (thresholdOverrides == null)
                        thresholdOverrides = new ArrayList<>();
                    thresholdOverrides.add(rulesContainer.thresholdName);
                    thresholdOverrides.add(thresholdOverride.overrideValue);
                    thresholdOverrides.add(thresholdOverride.thresholdOverrideText);
                    thresholdOverrides.add(thresholdOverride.thresholdOverrideDescription);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Added threshold override {%s,%s} to DataEvent: %s", rulesContainer.thresholdName, thresholdOverride.overrideValue, payload.toPrettyString()));
                    }


                    // Leaves only the inner loop. With rules sorted, the matching rule with the
                    // lowest priority number wins for this threshold.
                    break;  // NOTE: we just add first threshold override per threshold - NO MORE!
                }
            }
        }

        if (thresholdOverrides != null)
            payload.setDataField(THRESHOLD_OVERRIDES,thresholdOverrides);
    }

    private Rule evaluateRuleAndGetThresholdOverride(Rule rule, DataEvent payload) {

        Map<Object, Object> eventData = payload.getData();
        // A rule is skipped, not evaluated, when any variable it reads is missing from the event's
        // data keys.
        if (!eventData.keySet().containsAll(rule.requiredVariables))
            return null;  // carry on to next rule

        Boolean evaluatedValue = false;  //This is the result

        try {
            // Runtime errors are logged and treated as no match, so one bad rule cannot stop the
            // event.
            evaluatedValue = (Boolean) MVEL.executeExpression(rule.compiledRule, eventData);
        } catch (Exception e) {
            // don't throw any exception up the stack - let the processor keep on chugging...
            LOGGER.error("Problem executing rule!",e);
        }

        if (evaluatedValue) {  //If anything we return it because then there's a match
            return rule;
        } else {
            return null;
        }
    }

    /**
     * Parameter type "0" keys by threshold identifier. Any other parameter type is itself the key,
     * so thresholds sharing that type share one container.
     */
    private String getThresholdKey(String parameterTypeId, String thresholdId) {
        if (parameterTypeId.equals("0")) {
            return thresholdId;
        } else {
            return parameterTypeId;
        }
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }
    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setFatalConfigurationFailureHandler(FatalConfigurationFailureHandler fatalConfigurationFailureHandler) {
        this.fatalConfigurationFailureHandler = fatalConfigurationFailureHandler;
    }

    /**
     * Rules for one threshold, ordered by priority
     */
    private static class RulesContainer {
        /**
         * The threshold identifier from the default load; it is the first of the four entries
         * added per match.
         */
        private final String thresholdName;
        private final List<Rule> rules = new ArrayList<>();

        RulesContainer(String thresholdName) {
            this.thresholdName = thresholdName;
        }

    }

    /**
     * RCM rule compiled to an MVEL expression
     */
    private static class Rule {
        /**
         * Input names recorded by MVEL.analyze; every one must be a key of the event data for the
         * rule to run.
         */
        private final Set<String> requiredVariables;
        private final Serializable compiledRule;
        /**
         * The threshold value from the override row, emitted as the second entry of a match.
         */
        private final String overrideValue;
        /**
         * Final rule text after rewriting, emitted as the third entry.
         */
        private final String thresholdOverrideText;
        private final String thresholdOverrideDescription;
        private final int priority;


        Rule(Set<String> requiredVariables, Serializable compiledRule, String overrideValue, String thresholdOverrideText, String thresholdOverrideDescription, int priority) {
            this.requiredVariables = requiredVariables;
            this.compiledRule = compiledRule;
            this.overrideValue = overrideValue;
            this.thresholdOverrideText = thresholdOverrideText;
            this.thresholdOverrideDescription = thresholdOverrideDescription;
            this.priority = priority;
        }

    }
}
