/*
 * Enriches data events by running configured boolean MVEL rules over each event's data map and,
 * for each rule that matches, either writing formula results into the event or passing the event
 * through configured processor beans. The result goes on to a downstream listener. init() must run
 * after the setters. It compiles every rule and formula once, after rewriting each @name into a
 * cast whose type comes from variableDataTypes, and it points each bean's listener at one shared
 * capture processor. process() then sends supported control events straight through, and sends
 * data events through the formulas first and the beans second. Configuration errors are reported
 * to the FatalConfigurationFailureHandler.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.util.FatalConfigurationFailureHandler;
import com.elratix.util.SystemExitFatalFailureHandler;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

/**
 * Pseudo code for this class:
 * if (eventType == data event) {
 * 	  For all rules:
 * 		if (rule is true) {
 * 			process associated expressions
 * 		}
 * 	  }
 * }
 * pass on rest of event
 * <p>
 * Process CAN take a variable name and an expression to be evaluated, or a conditional bean.
 * Conditional bean HAS to have a method called process() which takes a DataEvent
 * and a field called listener, which must be null in the configuration;
 * it is then set to our ListeningDataEventProcessor.
 * The methods handling this are processRulesAndSendToBean(), and processRulesAndInjectData()
 * <p>
 * Rules can do a cast on variables.
 * <p>
 * All rules and associated expressions are checked on init. If a rule does not compile, the config is totally failed.
 * If a expression does not compile, or a bean already has a listener, fail.
 * </p>
 */

public class RuleBasedDataInjector implements DataEventProcessor, DataEventPushSource {
    /**
     * A variable reference is '@' followed by one or more ASCII letters or digits. Group 1 is the
     * bare name, which is used as the key into variableDataTypes and is the name the compiled
     * expression reads from the event's data map.
     */
    private static final String VARIABLE_REGEX = "@([a-zA-Z0-9]+)";
    private static final Pattern VARIABLE_REGEX_PATTERN = Pattern.compile(VARIABLE_REGEX);
    /**
     * A control event whose type is outside this set makes process() throw
     * IllegalArgumentException instead of being forwarded.
     */
    private static final Set<ControlEventType> SUPPORTED_CONTROL_EVENT_TYPES =
            EnumSet.of(ControlEventType.END_OF_DAY, ControlEventType.NOT_A_BUSINESS_DAY, ControlEventType.START_OF_DAY);
    private static final Logger LOGGER = LogManager.getLogger(RuleBasedDataInjector.class);
    private DataEventProcessor failurelogger;
    private DataEventProcessor listener;
    private Map<String, String> variableDataTypes;
    private LinkedHashMap<String, List<String>> rulesAndFormulas;
    /**
     * Maps rule text to the beans that receive a matching event, in order. init() rejects a
     * configuration where both this map and rulesAndFormulas are non-empty.
     */
    private LinkedHashMap<String, List<DataEventProcessor>> rulesAndProcessors;
    /**
     * Filled by init(). Keyed by the uncast rule text so that iteration keeps the configured
     * order.
     */
    private LinkedHashMap<String, RuleAndFormulasContainer> compiledRulesAndFormulas = new LinkedHashMap<>();
    private LinkedHashMap<String, RuleAndProcessorsContainer> compiledRulesAndProcessors = new LinkedHashMap<>();
    /**
     * One capture slot shared by every conditional bean. Each bean's output lands here instead of
     * going downstream, so it must be collected before the next bean runs.
     */
    private ListeningDataEventProcessor conditionalBeanListener = new ListeningDataEventProcessor();
    /**
     * When true, formula results are appended to the threshold override key and value lists
     * instead of being written as plain data fields.
     */
    private boolean isThresholdProcessor = false;
    /**
     * Defaults to true: only the first collected formula, or the first matching bean, is applied
     * to an event.
     */
    private boolean exitOnFirstMatch = true;
    private FatalConfigurationFailureHandler fatalConfigurationFailureHandler = SystemExitFatalFailureHandler.INSTANCE;

    /**
     * Must be called after all setters and before process(). An empty map on one side is accepted
     * alongside a non-empty map on the other.
     */
    public void init() {
        if (rulesAndFormulas != null && !rulesAndFormulas.isEmpty() && rulesAndProcessors != null && !rulesAndProcessors.isEmpty()) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), "Invalid configuration!", "You can only specify rulesAndFormulas OR rulesAndProcessors");
            // Returns after reporting, so no rules are compiled for a configuration that sets both
            // maps.
            return;
        }
        // Each compile step returns at once when its map is null, so at most one of them does real
        // work.
        validateAndCompileRulesAndFormulas();
        validateAndCompileProcessorsAndFormulas();
    }

    private void validateAndCompileRulesAndFormulas() {
        if (rulesAndFormulas == null) {
            return;
        }
        // Each rule is compiled once and paired with its compiled formulas, keeping the formulas
        // in their list order.
        for (String ruleString : rulesAndFormulas.keySet()) {
            MvelExpression compiledRule = checkAndCompileRule(ruleString);
            //now do the associated formulas.
            RuleAndFormulasContainer container = new RuleAndFormulasContainer(compiledRule);
            List<String> formulaStrings = rulesAndFormulas.get(ruleString);
            for (String formulaString : formulaStrings) {
                MvelExpression formula = checkAndCompileFormula(formulaString);
                container.formulas.add(formula);
            }
            compiledRulesAndFormulas.put(ruleString, container);
        }
    }

    private void validateAndCompileProcessorsAndFormulas() {
        if (rulesAndProcessors == null) {
            return;
        }
        //do rules
        for (String ruleString : rulesAndProcessors.keySet()) {
            MvelExpression compiledRule = checkAndCompileRule(ruleString);
            //now set up processors
            RuleAndProcessorsContainer container = new RuleAndProcessorsContainer(compiledRule);
            List<DataEventProcessor> dataEventProcessors = rulesAndProcessors.get(ruleString);
            for (DataEventProcessor conditionalBean : dataEventProcessors) {
                // The check runs before wiring, so a bean that already forwards somewhere is
                // reported instead of being silently redirected.
                if (!isProcessorListenerNull(conditionalBean)) {
                    fatalConfigurationFailureHandler.handleFailure(getClass(), "This bean " + conditionalBean.getClass().getName() + " has a listener set and hence will not be accepted in the system.",
                            "Please fix the rule by creating a new bean with no listener set, or explicitly setting the listener to null. Or you can remove this bean " +
                                    "from the rulesAndProcessors map and restart.");
                }
                //route the bean's output back to our capturing listener.
                setListenerForConditionalBean(conditionalBean);
                container.processors.add(conditionalBean);
                LOGGER.debug(conditionalBean.getClass().getName() + " has (listener == null). Great success!");
            }
            compiledRulesAndProcessors.put(ruleString, container);
        }
    }

    /**
     * Returns the compiled rule together with the variable names it reads, or null if the failure
     * handler returns after a failure.
     */
    private MvelExpression checkAndCompileRule(String rule) {
        //figure out the data types for variables:
        Matcher matcher = VARIABLE_REGEX_PATTERN.matcher(rule);
        while (matcher.find()) {
            if (variableDataTypes.get(matcher.group(1)) != null) {
                // The lookahead stops '@ADV30' from also matching the start of '@ADV300'. The
                // matcher still scans the original text, so later finds of an already replaced
                // name change nothing. For example, with ADV30 typed Integer, '@ADV30 > 100'
                // becomes '((Integer)ADV30) > 100'.
                rule = rule.replaceAll(Pattern.quote(matcher.group(0)) + "(?![a-zA-Z0-9])",
                        Matcher.quoteReplacement("((" + variableDataTypes.get(matcher.group(1)) + ")" + matcher.group(1) + ")"));
            } else {
                fatalConfigurationFailureHandler.handleFailure(getClass(), "No variable type specified for " + matcher.group(1), "Please supply a data type for this variable in variableDataTypes in your configuration.");
            }
        }
        LOGGER.info("Casted rule = " + rule);
        ParserContext mvelContext = new ParserContext();
        //Do checks for compilation
        try {
            // analyze infers the result type without running the rule. Any type other than Boolean
            // is reported as an invalid rule.
            Class outputType = MVEL.analyze(rule, mvelContext);
            if (!Boolean.class.equals(outputType)) {
                fatalConfigurationFailureHandler.handleFailure(getClass(),
                        String.format("Invalid rule: %s (Output type is %s, must be Boolean!)", rule, outputType.getSimpleName()),
                        "Look at your configured rules and check that they all evaluate to Booleans.");
            }
            //so now it compiles, but we don't know if we have all the required
            //variables! To do this, we check the context.
            Set<String> expectedInputVariables = mvelContext.getInputs().keySet();
            // Compiled separately because analyze only checks the text and yields a type, not
            // something executable.
            Serializable compiledRule = MVEL.compileExpression(rule);
            return new MvelExpression(expectedInputVariables, compiledRule);
        } catch (CompileException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), "Invalid rule: " + rule, "The MVEL compiler threw the exception " + e.getMessage());
        } catch (Exception e) {
            // Unexpected exceptions are logged with a stack trace before being reported the same
            // way as compile errors.
            LOGGER.error("", e);
            fatalConfigurationFailureHandler.handleFailure(getClass(), "Invalid rule: " + rule, "The MVEL compiler threw the exception " + e.getMessage());
        }
        return null;
    }

    private MvelExpression checkAndCompileFormula(String formulaString) {
        String[] formulaSplit = formulaString.trim().split("=", 2);
        if (formulaSplit.length != 2) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), "There is no assignment in this formula \"" + formulaString + "\" and hence will not be accepted in the system.", "Please fix/remove the formula and restart.");
            return null;
        }
        String variable = formulaSplit[0].trim();
        String expression = formulaSplit[1].trim();
        // Strip all braces from the expression (e.g. "@ADV30 * { @ADV30 * 10 }" becomes "@ADV30 *  @ADV30 * 10 ")
        expression = expression.replaceAll("[{}]+", "");
        //figure out the data types for variables:
        Matcher matcherRule = VARIABLE_REGEX_PATTERN.matcher(expression);
        while (matcherRule.find()) {
            if (variableDataTypes.get(matcherRule.group(1)) != null) {
                // Formula casts get one pair of parentheses, unlike rules. With ADV30 typed
                // Integer, '@ADV30 * 10' becomes '(Integer)ADV30 * 10'.
                expression = expression.replaceAll(Pattern.quote(matcherRule.group(0)) + "(?![a-zA-Z0-9])",
                        Matcher.quoteReplacement("(" + variableDataTypes.get(matcherRule.group(1)) + ")" + matcherRule.group(1)));
            } else {
                fatalConfigurationFailureHandler.handleFailure(getClass(), "No variable type specified for " + matcherRule.group(1), "Please supply a data type for this variable in variableDataTypes in your configuration.");
            }
        }
        Matcher matcherVariable = VARIABLE_REGEX_PATTERN.matcher(variable);
        while (matcherVariable.find()) {
            // Drops the '@' from the target, so '@TARGET' becomes the data field key 'TARGET'.
            variable = variable.replace(matcherVariable.group(0), matcherVariable.group(1));
        }
        LOGGER.info("Casted expression = " + variable + " = " + expression);
        ParserContext mvelContext = new ParserContext();
        try {
            // Analyse the expression only to fill the context with its input variables.
            MVEL.analyze(expression, mvelContext);
            //so now it compiles, but we don't know if we have all the required variables! To do this, we check the contexts!
            Set<String> expectedInputVariables = mvelContext.getInputs().keySet();
            Serializable compiledRule = MVEL.compileExpression(expression);
            // The target name is carried with the compiled expression so performDataInjection
            // knows where to write the result.
            return new MvelExpression(expectedInputVariables, compiledRule, variable);
        } catch (CompileException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), "Invalid expression: " + expression, "The MVEL compiler threw the exception " + e.getMessage());
        }
        return null;
    }

    /**
     * getMethod finds a public setListener(DataEventProcessor), inherited ones included. Invoking
     * it hands the bean the shared capture listener, so the bean's output returns to this class.
     */
    private void setListenerForConditionalBean(DataEventProcessor processor) {
        Method processorSetListener = null;
        try {
            processorSetListener = processor.getClass().getMethod("setListener", DataEventProcessor.class);
        } catch (NoSuchMethodException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), processor.getClass().getName() + " doesn't have a member called listener!", "Please use a bean that has a setListener() method.");
        }
        try {
            processorSetListener.invoke(processor, conditionalBeanListener);
        } catch (IllegalAccessException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), processor.getClass().getName() + " .listener exists but cannot access!", "");
        } catch (InvocationTargetException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), "Error calling " + processor.getClass().getName() + ".process()! " + e.getMessage(), "");
        }
    }

    //Helper method to make sure that the internal processor's listener field
    //is not yet set, so it can be replaced by our ListeningDataEventProcessor
    protected boolean isProcessorListenerNull(DataEventProcessor processor) {
        try {
            Field processorListener = processor.getClass().getDeclaredField("listener");
            // Access is switched on just for the read and then switched off again.
            processorListener.setAccessible(true);
            Object val = processorListener.get(processor);
            processorListener.setAccessible(false);
            return val == null;
        } catch (NoSuchFieldException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), processor.getClass().getName() + " doesn't have a member called listener!", "Please use a bean that has a listener.");
        } catch (IllegalAccessException e) {
            fatalConfigurationFailureHandler.handleFailure(getClass(), processor.getClass().getName() + " .listener exists but cannot access!", "");
        }
        return false;
    }

    /**
     * Send event to a conditional processor which acts like a filter. The processor passes its
     * result to our capturing listener, and that captured event is returned.
     *
     * @param processor a filter to send to
     * @param payload   event to filter.
     * @return the captured event, or null if the processor did not pass one on.
     */
    protected DataEvent sendToConditionalProcessor(DataEventProcessor processor, DataEvent payload) {
        // Exceptions from the bean are logged and swallowed. A bean that throws therefore looks
        // like one that dropped the event, unless it passed something on before throwing.
        try {
            processor.process(payload);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        if (conditionalBeanListener.isSet()) {
            // Clears the slot so that the next bean's capture starts empty.
            return conditionalBeanListener.getAndResetPayload();
        } else {
            LOGGER.debug(processor.getClass().getName() + " did not pass the event on.");
        }
        return null;
    }

    /**
     * Reads the EVENTCATEGORY header as an EventType name. A name that is not an EventType
     * constant makes valueOf throw. For data events, formulas change the event in place first, so
     * any beans then see the enriched event. Returns true whenever no exception is thrown.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {
        EventType thisEvent = EventType.valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
        switch (thisEvent) {
            case CONTROL_EVENT:
                // Supported control events go to the listener unchanged. No rules run for them.
                ControlEventType ce = ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
                if (!SUPPORTED_CONTROL_EVENT_TYPES.contains(ce)) {
                    throw new IllegalArgumentException("Cannot process a control event of type " + ce);
                }
                break;
            case DATA_EVENT:
                //Check all the rules and do the assignments of those that match.
                boolean ruleMatched = processRulesAndInjectData(payload);
                if (!ruleMatched) {
                    LOGGER.info("RuleBasedDataInjector: No rules matched in the rulesAndFormulas map.");
                }
                // May replace the payload with a bean's output, or with null when a bean dropped
                // it.
                payload = processRulesAndSendToBean(payload);
                break;
            default:
                throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
        }
        // A null payload means a conditional bean swallowed the event, so nothing is forwarded.
        // The listener must be set before the first event arrives.
        if (payload != null) {
            listener.process(payload);
        }
        return true;
    }

    /**
     * Checks if a rule is true or not. Also checks if we have all the variables needed.
     *
     * @param rule    rule
     * @param payload DataEvent to check
     * @return boolean eval of rule.
     */
    private boolean evaluateRule(MvelExpression rule, DataEvent payload) {
        // Returns false without running the rule when the event lacks any variable the rule reads.
        // Runtime errors also give false, so a failing rule simply doesn't match.
        Map<Object, Object> eventData = payload.getData();
        if (!eventData.keySet().containsAll(rule.requiredVariables)) {
            LOGGER.warn("This data event doesn't contain all required variables: " + rule.requiredVariables.toString());
            return false;
        }
        Boolean evaluatedValue = false;
        try {
            // The event's data map serves as MVEL's variable map, so the bare names left after
            // casting resolve to data fields.
            evaluatedValue = (Boolean) MVEL.executeExpression(rule.compiledRule, eventData);
        } catch (ArithmeticException ae) {
            LOGGER.warn("Arithmetic exception whilst executing rule." + rule.compiledRule + " Returning false ", ae);
            return false;
        } catch (Exception e) {
            LOGGER.error("Problem executing rule " + rule.compiledRule.toString(), e);
            return false;
        }
        LOGGER.debug(rule.compiledRule + " = " + evaluatedValue);
        return evaluatedValue;
    }

    /**
     * Returns null when a required variable is missing. Returns an empty string on an arithmetic
     * or other error, or when the result is null. Otherwise returns the result's toString, so an
     * Integer 200000 becomes "200000".
     */
    private String evaluateExpression(MvelExpression expression, DataEvent payload) {
        Map<Object, Object> eventData = payload.getData();
        if (!eventData.keySet().containsAll(expression.requiredVariables)) {
            LOGGER.warn("This data event doesn't contain all required variables: " + expression.requiredVariables.toString());
            return null;
        }
        Object evaluatedValue;
        try {
            evaluatedValue = MVEL.executeExpression(expression.compiledRule, eventData);
        } catch (ArithmeticException ae) {
            LOGGER.warn("Arithmetic exception whilst executing expression." + expression.compiledRule + " Returning empty string ", ae);
            return "";
        } catch (Exception e) {
            LOGGER.error("Problem executing expression! Setting result to \"\"", e);
            return "";
        }
        LOGGER.debug("Result = " + evaluatedValue);
        if (evaluatedValue == null) {
            LOGGER.error("Result evaluated to null. Returning empty String \"\"");
            return "";
        }
        return evaluatedValue.toString();
    }

    /**
     * Every rule is checked against the unchanged payload before any formula runs, so a formula's
     * output cannot trigger another rule in the same pass. Returns true once at least one formula
     * has been collected.
     */
    public boolean processRulesAndInjectData(DataEvent payload) throws Exception {
        if (rulesAndFormulas == null) {
            //No rules, do nothing.
            return false;
        }
        List<MvelExpression> formulaeToApply = null;
        for (String ruleString : compiledRulesAndFormulas.keySet()) {
            RuleAndFormulasContainer container = compiledRulesAndFormulas.get(ruleString);
            if (evaluateRule(container.rule, payload)) {
                if (formulaeToApply == null)
                    formulaeToApply = new ArrayList<>();
                // Formulas are gathered in rule order. If rule A with f1 and f2 and rule B with f3
                // both match, the list is f1, f2, f3.
                formulaeToApply.addAll(container.formulas);
            } else {
                //Just for debugging really.
                LOGGER.debug("Rule not matched: " + container.rule.compiledRule.toString());
            }
        }
        if (formulaeToApply == null || formulaeToApply.isEmpty()) {
            LOGGER.info("RuleBasedDataInjector: No rules matched in the rulesandFormulas map.");
            return false;
        }
        for (MvelExpression formula : formulaeToApply) {
            performDataInjection(payload, formula.variableToAssign, evaluateExpression(formula, payload));
            // With exitOnFirstMatch set, only the first entry is applied: f1 in the example above,
            // even though f2 belongs to the same rule. When it is cleared, all three are applied
            // in order.
            if (exitOnFirstMatch) {
                break;
            }
        }
        return true;
    }

    /**
     * Chains the matching beans, feeding each captured output to the next bean. The chain stops
     * after the first bean when exitOnFirstMatch is set, or as soon as a bean passes nothing on.
     * Returns the original payload when no rule matches, the last captured event, or null when a
     * bean dropped the event.
     */
    public DataEvent processRulesAndSendToBean(DataEvent payload) throws Exception {
        if (rulesAndProcessors == null) {
            //No rules, do nothing
            return payload;
        }
        List<DataEventProcessor> beansToApply = null;
        for (String ruleString : compiledRulesAndProcessors.keySet()) {
            RuleAndProcessorsContainer container = compiledRulesAndProcessors.get(ruleString);
            if (evaluateRule(container.rule, payload)) {
                if (beansToApply == null)
                    beansToApply = new ArrayList<>();
                // Beans from all matching rules are queued in rule order, so one bean listed under
                // two matching rules runs twice when exitOnFirstMatch is cleared.
                beansToApply.addAll(container.processors);
            }
        }
        if (beansToApply == null || beansToApply.isEmpty()) {
            LOGGER.info("RuleBasedDataInjector: No rules matched in the rulesandProcessors map.");
            return payload;
        }
        for (DataEventProcessor conditionalBean : beansToApply) {
            payload = sendToConditionalProcessor(conditionalBean, payload);
            if (exitOnFirstMatch || payload == null) {
                break;
            }
        }
        return payload;
    }

    private void fail(DataEvent payload) throws Exception {
        try {
            String originatorID = payload.getHeader().get(HeaderFields.ORIGINATOR_ID).toString();
            String errorMessage = payload.getHeader().get(HeaderFields.LAST_EXCEPTION).toString();
            payload.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_FAILED);
            LOGGER.info("Message " + originatorID + " was not able to be processed by RuleBasedDataInjector: '" + errorMessage + "'");
            if (failurelogger != null)
                failurelogger.process(payload);
        } catch (NullPointerException npe) {
            LOGGER.info("caught npe: " + npe.getMessage());
        }
    }

    /**
     * In threshold mode the key and value are appended at the same index, so the two lists stay
     * parallel. For example, TARGET and "200" become the last entries of their lists. Otherwise
     * the value is written as the data field named by key, and it may be null when
     * evaluateExpression found a variable missing.
     */
    private void performDataInjection(DataEvent payload, String key, String value) {
        if (isThresholdProcessor) {
            List<String> thresholdKeys = (List<String>) payload
                    .getDataField(com.elratix.generated.V1OrderMsg._Fields.THRESHOLD_OVERRIDE_KEYS);
            List<String> thresholdValues = (List<String>) payload
                    .getDataField(com.elratix.generated.V1OrderMsg._Fields.THRESHOLD_OVERRIDE_VALUES);

            // If either list is absent, both are replaced with new empty lists, so they start
            // aligned.
            if (thresholdKeys == null || thresholdValues == null) {
                thresholdKeys = new ArrayList<>();
                payload.setDataField(com.elratix.generated.V1OrderMsg._Fields.THRESHOLD_OVERRIDE_KEYS, thresholdKeys);
                thresholdValues = new ArrayList<>();
                payload.setDataField(com.elratix.generated.V1OrderMsg._Fields.THRESHOLD_OVERRIDE_VALUES, thresholdValues);
            }

            thresholdKeys.add(key);
            thresholdValues.add(value);
        } else {
            payload.setDataField(key, value);
        }
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setVariableDataTypes(Map<String, String> variableDataTypes) {
        this.variableDataTypes = variableDataTypes;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public void setRulesAndFormulas(LinkedHashMap<String, List<String>> rulesAndFormulas) {
        this.rulesAndFormulas = rulesAndFormulas;
    }

    public void setRulesAndProcessors(LinkedHashMap<String, List<DataEventProcessor>> rulesAndProcessors) {
        this.rulesAndProcessors = rulesAndProcessors;
    }

    public void setExitOnFirstMatch(boolean exitOnFirstMatch) {
        this.exitOnFirstMatch = exitOnFirstMatch;
    }

    public boolean isThresholdProcessor() {
        return isThresholdProcessor;
    }

    public void setIsThresholdProcessor(boolean isThresholdProcessor) {
        this.isThresholdProcessor = isThresholdProcessor;
    }

    /**
     * Holds the latest event a conditional bean passed on. A second process call before collection
     * overwrites the first event.
     */
    static class ListeningDataEventProcessor implements DataEventProcessor {
        private DataEvent payload;

        public boolean isSet() {
            return payload != null;
        }

        /**
         * Returns the captured event and clears the slot in one step, so each capture is returned
         * once.
         */
        public DataEvent getAndResetPayload() {
            DataEvent temp = payload;
            payload = null;
            return temp;
        }

        @Override
        public boolean process(DataEvent dataEvent) throws Exception {
            LOGGER.debug("DataEvent has been captured and returned back to RuleBasedDataInjector!");
            this.payload = dataEvent;
            return true;
        }
    }

    public void setFatalConfigurationFailureHandler(
            FatalConfigurationFailureHandler fatalConfigurationFailureHandler) {
        this.fatalConfigurationFailureHandler = fatalConfigurationFailureHandler;
    }

    /**
     * requiredVariables holds the inputs the parser saw and is checked against the event's keys
     * before each run. variableToAssign is the bare target field for formulas and is empty for
     * rules.
     */
    private static class MvelExpression {
        private final Set<String> requiredVariables;
        private final Serializable compiledRule;
        private final String variableToAssign;

        private MvelExpression(Set<String> requiredVariables, Serializable compiledRule, String variable) {
            this.requiredVariables = requiredVariables;
            this.compiledRule = compiledRule;
            this.variableToAssign = variable;
        }

        private MvelExpression(Set<String> requiredVariables, Serializable compiledRule) {
            this.requiredVariables = requiredVariables;
            this.compiledRule = compiledRule;
            this.variableToAssign = "";
        }
    }

    /**
     * Pairs one compiled rule with its compiled formulas, kept in configured order.
     */
    private static class RuleAndFormulasContainer {
        private final MvelExpression rule;
        private final List<MvelExpression> formulas = new ArrayList<>();

        private RuleAndFormulasContainer(MvelExpression rule) {
            this.rule = rule;
        }
    }

    /**
     * Pairs one compiled rule with the beans it routes to, kept in configured order. Each bean's
     * listener has already been pointed at the shared capture slot.
     */
    private static class RuleAndProcessorsContainer {
        private final MvelExpression rule;
        private final List<DataEventProcessor> processors = new ArrayList<>();

        private RuleAndProcessorsContainer(MvelExpression rule) {
            this.rule = rule;
        }
    }
}
