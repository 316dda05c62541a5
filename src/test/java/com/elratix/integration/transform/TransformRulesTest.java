/*
 * Drives the transform components directly, with no job run, and checks their failure, retry,
 * warning, routing and duplicate rules. Each test wires a TransformFilterChain, a
 * RouteToListenerByType or a DuplicateExecutionFilter to the shared lists `out` and `fail` through
 * method references. Events reach those lists in the order the component hands them on, so the
 * assertions also check ordering. The `event` helper builds each input from a category and
 * name/value pairs.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;
import com.elratix.integration.transform.filters.DuplicateExecutionFilter;
import com.elratix.integration.transform.filters.FieldTransformFilter;
import com.elratix.integration.transform.filters.ValidateFieldFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The rules and error paths the transform jobs rest on, beyond what the example runs show. */
public class TransformRulesTest {

    /**
     * Events the component passes on go here, and events sent to its failure logger go into
     * `fail`; JUnit 4 builds a fresh instance for each test method, so both lists start empty in
     * every test.
     */
    private final List<DataEvent> out = new ArrayList<>();
    private final List<DataEvent> fail = new ArrayList<>();

    /**
     * Builds an event from a category, a fixed ORIGINATOR_ID and data fields given as alternating
     * name and value, so event(DATA_EVENT, "EVENTTYPE", "EXEC") sets one field; an odd count of
     * arguments makes fields[i + 1] run past the array and throw.
     */
    private static DataEvent event(EventType category, Object... fields) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.EVENTCATEGORY, category);
        event.setHeaderField(HeaderFields.ORIGINATOR_ID, "test");
        for (int i = 0; i < fields.length; i += 2) {
            event.setDataField(fields[i], fields[i + 1]);
        }
        return event;
    }

    /**
     * A filter whose process always throws the given exception, so the chain's handling of each
     * exception type can be driven on demand; setBusinessDay does nothing.
     */
    private static DataEventFilter throwing(Exception exception) {
        return new DataEventFilter() {
            @Override
            public boolean process(DataEvent payload) throws Exception {
                throw exception;
            }

            @Override
            public void setBusinessDay(String market, String isoDate) {
            }
        };
    }

    /**
     * The filters run in the given order, and every chain built in one test feeds the same `out`
     * and `fail` lists, so their assertions count across chains.
     */
    private TransformFilterChain chain(DataEventFilter... filters) {
        TransformFilterChain chain = new TransformFilterChain();
        chain.setFilterChain(Arrays.asList(filters));
        chain.setListener(out::add);
        chain.setFailurelogger(fail::add);
        return chain;
    }

    @Test
    public void filterChainFailuresRetriesAndWarnings() throws Exception {
        // setFieldValue gets only one argument after the method name, so the chain refuses the
        // event: process returns false, the message lands in LAST_EXCEPTION and the event goes to
        // `fail` (checked at 83).
        FieldTransformFilter badArity = new FieldTransformFilter();
        badArity.setArgs("setFieldValue", "X");
        DataEvent first = event(EventType.DATA_EVENT);
        assertFalse(chain(badArity).process(first));
        assertEquals("Incorrect configuration parameters, setFieldValue received 2 parameters, expecting 3 (including method name).",
                first.getHeaderField(HeaderFields.LAST_EXCEPTION));

        // a retry is dropped quietly: no failure logger
        DataEvent retried = event(EventType.DATA_EVENT);
        // A RetryException also makes process return false and keeps its message, but the event is
        // not handed to the failure logger, which is why `retried` is missing from the list
        // checked at 83.
        assertFalse(chain(throwing(new RetryException("not yet"))).process(retried));
        assertEquals("not yet", retried.getHeaderField(HeaderFields.LAST_EXCEPTION));

        // any other exception fails the event, with its text when it has no message
        DataEvent broken = event(EventType.DATA_EVENT);
        // This exception has no message, so LAST_EXCEPTION holds the exception's class name
        // instead (checked at 84).
        chain(throwing(new IllegalStateException())).process(broken);
        ValidateFieldFilter unknownCheck = new ValidateFieldFilter();
        // isPositive is not a check ValidateFieldFilter knows, so the event fails with
        // PROCESSING_FAILED rather than being let through.
        unknownCheck.setArgs("isPositive", "QTY");
        DataEvent unchecked = event(EventType.DATA_EVENT);
        chain(unknownCheck).process(unchecked);
        // Exactly three failures, in the order they happened; the retried event is absent.
        assertEquals(Arrays.asList(first, broken, unchecked), fail);
        assertEquals("java.lang.IllegalStateException", broken.getHeaderField(HeaderFields.LAST_EXCEPTION));
        assertEquals("No such method as 'isPositive' is defined on validateFieldFilter", unchecked.getHeaderField(HeaderFields.LAST_EXCEPTION));
        assertEquals(DataEventConstants.PROCESSING_FAILED, unchecked.getHeaderField(HeaderFields.PROCESSING_STATE));

        // a check that only warns lets the event pass, its finding kept
        ValidateFieldFilter warnOnly = new ValidateFieldFilter();
        warnOnly.setArgs("isSet", "QTY");
        // With enforcement off, the missing QTY still records "Field QTY must be set" but process
        // returns true and the event reaches the listener.
        warnOnly.setEnforce(false);
        DataEvent warned = event(EventType.DATA_EVENT);
        assertTrue(chain(warnOnly).process(warned));
        assertEquals(Collections.singletonList(warned), out);
        assertEquals("Field QTY must be set", warned.getHeaderField(HeaderFields.LAST_EXCEPTION));
    }

    @Test
    public void routerFailsMissingFieldsAndTakesTheFirstMatchingRule() throws Exception {
        List<DataEvent> first = new ArrayList<>();
        // Keys are patterns tried in insertion order, so the LinkedHashMap makes "E.*" win over
        // "EXEC": the EXEC event goes only to `first`, and `out` stays empty.
        Map<String, DataEventProcessor> routes = new LinkedHashMap<>();
        routes.put("E.*", first::add);
        routes.put("EXEC", out::add);
        RouteToListenerByType router = new RouteToListenerByType();
        router.setRouteOnDataField("EVENTTYPE");
        router.setListenerMap(routes);
        router.setFailurelogger(fail::add);

        DataEvent exec = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC");
        DataEvent untyped = event(EventType.DATA_EVENT);
        router.process(exec);
        // With no EVENTTYPE field the router cannot route at all, so it returns false and logs the
        // event as failed.
        assertFalse(router.process(untyped));
        assertEquals(Collections.singletonList(exec), first);
        assertEquals(Collections.singletonList(untyped), fail);
        assertEquals("Routing field EVENTTYPE is required by the configuration, but is missing from the message",
                untyped.getHeaderField(HeaderFields.LAST_EXCEPTION));

        // With failIfNoRouteFound off, ORDER matches neither pattern: process still returns false,
        // but `fail` keeps its single entry and nothing reaches `out`.
        router.setFailIfNoRouteFound(false);
        assertFalse(router.process(event(EventType.DATA_EVENT, "EVENTTYPE", "ORDER")));
        assertEquals(1, fail.size());
        assertTrue(out.isEmpty());
    }

    @Test
    public void duplicateFilterKeepsTheFirstWhenAskedAndPassesLateExecs() throws Exception {
        List<String> problems = new ArrayList<>();
        DuplicateExecutionFilter filter = new DuplicateExecutionFilter();
        // The handler records each problem text; init with nothing set reports the missing
        // timestamp field first, then the missing duplicate-defining fields.
        filter.setFatalConfigurationFailureHandler((source, problem, remedy) -> problems.add(problem));
        filter.init();
        assertEquals(Arrays.asList("No EPOCH_TIMESTAMP_FIELD field is specified.", "No fields to filter have been specified."), problems);

        filter.setEPOCH_TIMESTAMP_FIELD("TS");
        filter.setFieldsWhichDefineDuplicateExec(Collections.singletonList("EXECID"));
        // FIRST keeps the earliest of the events sharing EXECID; no window size is set, and none
        // of these events carries NODEDUP, so the exclusion map leaves every one subject to the
        // filter.
        filter.setExecutionToKeep("FIRST");
        filter.setExcludeDuplicateTransactionsFromFilterWhenTheseValuesFound(Collections.singletonMap("NODEDUP", "Y"));
        filter.setListener(out::add);
        filter.setFailurelogger(fail::add);
        DataEvent a = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC", "EXECID", "E1", "TS", 1000L);
        DataEvent b = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC", "EXECID", "E1", "TS", 1200L);
        // Its TS of 500 lies before the 1000 of the event already held, so it is forwarded
        // straight away, ahead of a.
        DataEvent late = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC", "EXECID", "E0", "TS", 500L);
        DataEvent eod = event(EventType.CONTROL_EVENT, "EVENTTYPE", "END_OF_DAY");
        for (DataEvent e : Arrays.asList(a, b, late)) {
            filter.process(e);
        }
        // older than the window: passed on at once, unfiltered
        assertEquals(Collections.singletonList(late), out);
        // The END_OF_DAY control event releases what is held: a is kept, b with the same EXECID
        // goes to the failure logger, and the end of day itself follows a.
        filter.process(eod);
        assertEquals(Arrays.asList(late, a, eod), out);
        assertEquals(Collections.singletonList(b), fail);
    }

    @Test
    public void duplicateFilterWithAnEmptyExcludeMapKeepsTheLastExec() throws Exception {
        DuplicateExecutionFilter filter = new DuplicateExecutionFilter();
        filter.setEPOCH_TIMESTAMP_FIELD("TS");
        filter.setFieldsWhichDefineDuplicateExec(Collections.singletonList("EXECID"));
        // a and b lie 200 ms apart, inside the 1000 ms window; LAST keeps b and fails a, and an
        // empty exclusion map excludes nothing.
        filter.setWindowSizeInMilliseconds(1000);
        filter.setExecutionToKeep("LAST");
        filter.setExcludeDuplicateTransactionsFromFilterWhenTheseValuesFound(Collections.emptyMap());
        filter.setListener(out::add);
        filter.setFailurelogger(fail::add);
        DataEvent a = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC", "EXECID", "E1", "TS", 1000L);
        DataEvent b = event(EventType.DATA_EVENT, "EVENTTYPE", "EXEC", "EXECID", "E1", "TS", 1200L);
        DataEvent eod = event(EventType.CONTROL_EVENT, "EVENTTYPE", "END_OF_DAY");
        for (DataEvent e : Arrays.asList(a, b, eod)) {
            filter.process(e);
        }
        assertEquals(Arrays.asList(b, eod), out);
        assertEquals(Collections.singletonList(a), fail);
    }
}
