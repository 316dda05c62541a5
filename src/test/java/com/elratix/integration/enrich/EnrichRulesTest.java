/*
 * Tests the beans under the enrich jobs by building and wiring them directly instead of through an
 * XML job. Each bean's listener adds to the out list and its failure logger adds to the failed
 * list. Tests call process and then assert on those lists, on the boolean that process returns and
 * on the LAST_EXCEPTION header of failed events. System properties used by the threshold and
 * encryption beans are set per test and cleared afterwards.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.DataEventEncryptor;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules and error paths under the enrich jobs, on beans built directly. */
public class EnrichRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for every test method, so these lists start empty in each
     * test.
     */
    private final List<DataEvent> out = new ArrayList<>();
    private final List<DataEvent> failed = new ArrayList<>();
    private final DataEventProcessor outListener = event -> out.add(event);
    private final DataEventProcessor failListener = event -> failed.add(event);

    /**
     * The threshold and encryption tests set JVM-wide properties, and every one of them is removed
     * here.
     */
    @After
    public void clearSettings() {
        for (String key : Arrays.asList("global.ca.thresholds.file", "global.encryption.enabled", "global.encryption.key",
                "PAYLOAD_FIELDS_TO_ENCRYPT")) {
            System.clearProperty(key);
        }
    }

    /**
     * Every event is a DATA_EVENT. A limit of 2 lets a value contain '='.
     */
    private static DataEvent event(String... fields) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
        for (String field : fields) {
            String[] nameAndValue = field.split("=", 2);
            event.setDataField(nameAndValue[0], nameAndValue[1]);
        }
        return event;
    }

    private static Object lastException(DataEvent event) {
        return event.getHeaderField(HeaderFields.LAST_EXCEPTION);
    }

    @Test
    public void internalChainingNeedsTheOriginalOrderUnlessUnrootedEventsAreAllowed() throws Exception {
        JDBM3PersistentInternalClientOrderIDEnricher enricher = new JDBM3PersistentInternalClientOrderIDEnricher();
        enricher.setDoChaining(true);
        enricher.setCommitFile(new File(folder.getRoot(), "clordid").getPath());
        enricher.setClientBusinessDate("20240315");
        enricher.setChainRootField("ORDERID");
        enricher.setChainCurrentField("CLORDID");
        enricher.setChainPreviousField("ORIGCLORDID");
        enricher.setListener(outListener);
        enricher.setFailurelogger(failListener);
        enricher.init();

        // A cancel for an order the enricher has never seen is refused: process returns false and
        // the event goes to the failure logger.
        assertFalse(enricher.process(event("EVENTTYPE=CANCEL", "ORDERID=X")));
        assertEquals("Cannot process amends or cancels without the original order", lastException(failed.get(0)));
        // Once unrooted events are allowed, the unknown X starts a chain: the previous id is the
        // -0 slot and the current id is -1, both prefixed with the business date.
        enricher.setAllowUnrootedEvents(true);
        enricher.process(event("EVENTTYPE=AMEND", "ORDERID=X"));
        assertEquals("20240315.X-0", out.get(0).getDataField("ORIGCLORDID"));
        assertEquals("20240315.X-1", out.get(0).getDataField("CLORDID"));
        // With no EVENTTYPE there is no chaining, so the CLORDID sent from upstream survives.
        enricher.process(event("ORDERID=X", "CLORDID=upstream"));
        assertEquals("an event without EVENTTYPE keeps its ids", "upstream", out.get(1).getDataField("CLORDID"));
        enricher.close();
    }

    @Test
    public void externalChainingFollowsTheEventVersions() throws Exception {
        JDBM3PersistentExternalClientOrderIDEnricher enricher = new JDBM3PersistentExternalClientOrderIDEnricher();
        enricher.setDoChaining(true);
        enricher.setOverrideCommitFile(new File(folder.getRoot(), "clientorderid").getPath());
        enricher.setClientBusinessDate("20240315");
        enricher.setChainRootField("ORDERID");
        enricher.setChainVersionField("VERSION");
        enricher.setChainCurrentField("CLORDID");
        enricher.setChainPreviousField("ORIGCLORDID");
        enricher.setListener(outListener);
        enricher.setFailurelogger(failListener);
        enricher.init();

        // The external enricher takes the suffix from VERSION, so version 3 gives A1-3 rather than
        // A1-1.
        enricher.process(event("EVENTTYPE=ORDER", "ORDERID=A1", "VERSION=3"));
        assertEquals("20240315.A1-3", out.get(0).getDataField("CLORDID"));
        // A second ORDER for the same root is refused even with a higher version.
        assertFalse(enricher.process(event("EVENTTYPE=ORDER", "ORDERID=A1", "VERSION=4")));
        assertEquals("Duplicate new order for A1", lastException(failed.get(0)));
        // The amend chains from the last id, -3, straight to its own version, -6.
        enricher.process(event("EVENTTYPE=AMEND", "ORDERID=A1", "VERSION=6"));
        assertEquals("20240315.A1-3", out.get(1).getDataField("ORIGCLORDID"));
        assertEquals("a version gap is taken as it comes", "20240315.A1-6", out.get(1).getDataField("CLORDID"));
        // A VERSION that does not parse still reaches out, but with no ids set.
        enricher.process(event("EVENTTYPE=AMEND", "ORDERID=A1", "VERSION=seven"));
        assertNull("an unreadable version passes unenriched", out.get(2).getDataField("CLORDID"));
        // EXEC for the unknown B2 fails. An EXEC without ORDERID passes, so out holds ORDER, two
        // AMENDs and that EXEC, which makes 4.
        assertFalse(enricher.process(event("EVENTTYPE=EXEC", "ORDERID=B2", "VERSION=1")));
        assertEquals("Cannot process execution without the original order for B2", lastException(failed.get(1)));
        enricher.process(event("EVENTTYPE=EXEC", "VERSION=1"));
        assertEquals("an execution without an order id passes", 4, out.size());
        enricher.setAllowUnrootedEvents(true);
        // A cancel without an order id needs allowUnrootedEvents, which is set just before it.
        enricher.process(event("EVENTTYPE=CANCEL", "VERSION=1"));
        assertEquals("an unrooted cancel without an order id passes when allowed", 5, out.size());
        enricher.close();
    }

    @Test
    public void attachedDataFillsAMissingOrderTypeAndPassesUnknownOrders() throws Exception {
        JDBM3PersistentAttachedDataEnricher enricher = new JDBM3PersistentAttachedDataEnricher();
        enricher.setCommitFile(new File(folder.getRoot(), "attached").getPath());
        enricher.setListener(outListener);
        enricher.setFailurelogger(failListener);
        // a zone whose date differs from the default zone's now: the two are 26 hours apart
        String zone = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Pacific/Kiritimati";
        enricher.setTimezone(zone);
        enricher.init();

        enricher.process(event("EVENTTYPE=ORDER", "CLIENTORDERID=C1", "ORDERTYPE=LIMIT", "CLIENT=ACME"));
        // Records are found by client order id and by the date in the configured zone as yyyyMMdd.
        // Because that date differs from the default zone's, the lookup shows that setTimezone is
        // applied.
        assertNotNull(enricher.getRecord("C1", LocalDate.now(ZoneId.of(zone)).format(DateTimeFormatter.BASIC_ISO_DATE)));
        // The amend carries neither ORDERTYPE nor CLIENT, and both are filled in from the stored
        // C1 order.
        enricher.process(event("EVENTTYPE=AMEND", "ORIGINALCLIENTORDERID=C1"));
        assertEquals("LIMIT", out.get(1).getDataField("ORDERTYPE"));
        assertEquals("ACME", out.get(1).getDataField("CLIENT"));
        // A cancel for the unknown C9 counts as processed and reaches out unchanged, without
        // CLIENT and without a failure.
        assertTrue(enricher.process(event("EVENTTYPE=CANCEL", "ORIGINALCLIENTORDERID=C9")));
        assertFalse(out.get(2).getData().containsKey("CLIENT"));
        assertTrue(failed.isEmpty());
    }

    private RuleBasedDataInjector injector(List<String> problems, String rule, String... formulas) {
        // Declares ADV30 as an Integer, which is the type the single-rule tests need.
        return injector(problems, Collections.singletonMap("ADV30", "Integer"), rule, formulas);
    }

    private RuleBasedDataInjector injector(List<String> problems, Map<String, String> types, String rule, String... formulas) {
        RuleBasedDataInjector injector = new RuleBasedDataInjector();
        // The handler records each configuration problem instead of stopping, so a test can build
        // several bad injectors and then check the messages.
        injector.setFatalConfigurationFailureHandler((source, problem, remedy) -> problems.add(problem));
        injector.setVariableDataTypes(types);
        // A LinkedHashMap keeps the rules in the order they are put, and each rule maps to its
        // formulas in list order.
        LinkedHashMap<String, List<String>> rules = new LinkedHashMap<>();
        rules.put(rule, Arrays.asList(formulas));
        injector.setRulesAndFormulas(rules);
        injector.setListener(outListener);
        injector.init();
        return injector;
    }

    @Test
    public void injectionAppliesOnlyTheFirstFormulaByDefaultAndRejectsBadRules() throws Exception {
        List<String> problems = new ArrayList<>();
        // Of the two formulas, only the first is applied by default: A is set and B stays null at
        // 450.
        RuleBasedDataInjector injector = injector(problems, "@ADV30 > 100", "@A = \"1\"", "@B = @ADV30 + 1");
        injector.process(event("ADV30=101"));
        injector.process(event("OTHER=1"));
        assertEquals("1", out.get(0).getDataField("A"));
        assertNull(out.get(0).getDataField("B"));
        assertNull("a rule whose variable is missing does not match", out.get(1).getDataField("A"));
        assertTrue(problems.isEmpty());

        // An arithmetic rule is not a condition, so it is rejected. The message shows @ADV30
        // rewritten to ((Integer)ADV30). A formula without "=" is the second problem recorded.
        injector(problems, "@ADV30 + 1", "@A = \"1\"");
        injector(problems, "@ADV30 > 1", "@A");
        assertEquals(2, problems.size());
        assertTrue(problems.get(0), problems.get(0).startsWith("Invalid rule: ((Integer)ADV30) + 1 (Output type is "));
        assertEquals("There is no assignment in this formula \"@A\" and hence will not be accepted in the system.", problems.get(1));
    }

    @Test
    public void aVariableWhoseNameStartsAnotherKeepsItsOwnType() throws Exception {
        List<String> problems = new ArrayList<>();
        Map<String, String> types = new LinkedHashMap<>();
        // ADV is a prefix of ADV30. The result 2 + 2.5 = 4.5 needs ADV30 to be read as the Double
        // 2.5, not as ADV followed by "30".
        types.put("ADV", "Integer");
        types.put("ADV30", "Double");
        injector(problems, types, "@ADV > 1 && @ADV30 > 1", "@X = @ADV + @ADV30").process(event("ADV=2", "ADV30=2.5"));
        assertEquals("4.5", out.get(0).getDataField("X"));
    }

    @Test
    public void encryptedClientsMeetTheirEncryptedOverrides() throws Exception {
        System.setProperty("global.ca.thresholds.file", EnrichJobsTest.thresholdsFile());
        System.setProperty("global.encryption.enabled", "true");
        System.setProperty("global.encryption.key", "secret");
        RuleBasedThresholdInjector thresholdInjector = new RuleBasedThresholdInjector();
        thresholdInjector.setListener(outListener);
        DataEventEncryptor encryptor = new DataEventEncryptor();
        // The chain runs encryptor, then threshold injector, then out. The override's expression
        // carries the same ciphertext as the encrypted CLIENT, so the overrides are compared in
        // encrypted form.
        encryptor.setListener(thresholdInjector);

        encryptor.process(event("CLIENT=ACME"));
        String client = (String) out.get(0).getDataField("CLIENT");
        assertEquals(Arrays.asList("MAXQTY", "5000", "CLIENT==\"" + client + "\"", "big client"), out.get(0).getDataField("thresholdOverrides"));
    }

    @Test
    public void mappingFilesMustBeTodaysWhenRequiredAndPresentWhenMappingIsRequired() throws Exception {
        File maps = folder.newFolder("maps");
        MappingFileEnrichProcessor processor = new MappingFileEnrichProcessor();
        processor.setDataDirectory(maps.getPath());
        processor.setFromField("ACCOUNT");
        processor.setToField("CLIENT");
        try {
            // With no file in the directory, init throws IllegalArgumentException.
            processor.init();
            fail("no mapping file");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cannot find any mapping files"));
        }
        // A file dated 20000101 can never be today's, so requiring today's file makes init fail.
        Files.write(new File(maps, "20000101_acc.DATA").toPath(), "ACC1,CLIENTA\n".getBytes());
        processor.setRequireTodaysFile(true);
        try {
            processor.init();
            fail("no file of today");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("cannot find todays file"));
        }
        processor.setRequireTodaysFile(false);
        // Now the old file is accepted. Because enrichment is required, an event without ACCOUNT
        // is refused and logged as a failure.
        processor.setRequireEnrichment(true);
        processor.setListener(outListener);
        processor.setFailurelogger(failListener);
        processor.init();
        assertFalse(processor.process(event("CLIENT=unchanged")));
        assertTrue(lastException(failed.get(0)).toString().contains("field ACCOUNT is not set"));
    }

    @Test
    public void failedAndThrowingEnrichmentsKeepTheirPlaceInTheOutputOrder() throws Exception {
        List<String> delivered = Collections.synchronizedList(new ArrayList<>());
        ConcurrentSeqEnrichBean bean = new ConcurrentSeqEnrichBean();
        // The factory returns itself as every clone, so all threads run this one process. Each
        // event sleeps 50 ms × (4 − seq): seq 0 waits 200 ms and seq 3 waits 50 ms, so events
        // finish in reverse order. Seq 2 throws and seq 1 returns false.
        bean.setProcessorFactory(new ProcessorFactory() {
            @Override
            public DataEventProcessor createNewClone() {
                return this;
            }

            @Override
            public boolean process(DataEvent event) throws Exception {
                int seq = Integer.parseInt((String) event.getDataField("SEQ"));
                Thread.sleep(50L * (4 - seq));
                if (seq == 2) {
                    throw new IllegalStateException("enrichment failed");
                }
                return seq != 1;
            }
        });
        // Four threads let all four events run at once, so their finishing order really is
        // reversed.
        bean.setMaxConcurrentThreads(4);
        bean.setListener(event -> delivered.add("out " + event.getDataField("SEQ")));
        bean.setFailurelogger(event -> delivered.add("failed " + event.getDataField("SEQ")));
        bean.init();
        for (int seq = 0; seq < 4; seq++) {
            bean.process(event("SEQ=" + seq));
        }
        // Delivery happens on other threads, so the test polls for up to five seconds for all four
        // results.
        long deadline = System.currentTimeMillis() + 5000;
        while (delivered.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Results come out in input order even though they finished in reverse. Both a false
        // result and an exception go to the failure logger.
        assertEquals(Arrays.asList("out 0", "failed 1", "failed 2", "out 3"), delivered);
    }

    @Test
    public void encryptionLeavesEventsAloneWhenOffOrWithoutFieldsAndFollowsTheFieldList() throws Exception {
        // A key alone does not turn encryption on, so CLIENT stays plain. Each encryptor below is
        // created after the properties it should see are set.
        System.setProperty("global.encryption.key", "secret");
        DataEventEncryptor off = new DataEventEncryptor();
        off.setListener(outListener);
        off.process(event("CLIENT=abc"));
        System.setProperty("global.encryption.enabled", "true");
        // A field list of only blanks and commas names no field, so CLIENT stays plain.
        System.setProperty("PAYLOAD_FIELDS_TO_ENCRYPT", " , ");
        DataEventEncryptor noFields = new DataEventEncryptor();
        noFields.setListener(outListener);
        noFields.process(event("CLIENT=abc"));
        System.setProperty("PAYLOAD_FIELDS_TO_ENCRYPT", "OTHER");
        DataEventEncryptor otherOnly = new DataEventEncryptor();
        otherOnly.setListener(outListener);
        otherOnly.process(event("CLIENT=abc", "OTHER=abc"));

        assertEquals("abc", out.get(0).getDataField("CLIENT"));
        assertEquals("abc", out.get(1).getDataField("CLIENT"));
        assertEquals("abc", out.get(2).getDataField("CLIENT"));
        // Only OTHER is listed, so CLIENT stays plain and OTHER=abc gets the same ciphertext as
        // CLIENT=abc does under the same key in the job test.
        assertEquals("CxMyqvMyUopcTfY/E+W+Kw==", out.get(2).getDataField("OTHER"));
    }
}
