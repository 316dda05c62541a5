/*
 * Runs the shipped enrich examples end to end through JobRun. Each test sets the system properties
 * its example reads, writes its events as one JSON file into a fresh input directory, starts the
 * XML job and waits until enough messages are logged. It then checks the printed fields of the
 * events that the "out" and "failLog" loggers recorded. Properties are JVM-wide, so clearSettings
 * removes every key any test sets, which keeps one test's settings out of the next.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped enrich-*.xml and transform-encrypt.xml examples, each on a hand-made input file. */
public class EnrichJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        // Each key here is set by some test below, so removing them all after every test leaves
        // later tests on the examples' own defaults.
        for (String key : Arrays.asList("enrich.in.dir", "enrich.dir", "enrich.maps.dir", "global.ca.thresholds.file",
                "global.encryption.enabled", "global.encryption.key")) {
            System.clearProperty(key);
        }
    }

    /**
     * Writes the events into the input directory inDir (the example's enrich.in.dir), starts the example
     * and waits until that many events were logged. Each event is "CATEGORY;NAME=value;...".
     */
    private void start(JobRun run, String xml, String inDir, int expected, String... events) throws Exception {
        // Each event becomes two JSON objects: a header object with its EVENTCATEGORY, then a data
        // object with one member per field. For example "DATA_EVENT;SEQ=0" gives
        // {"header":"","EVENTCATEGORY":"DATA_EVENT"} followed by {"data":"","SEQ":"0"}.
        List<String> objects = new ArrayList<>();
        for (String event : events) {
            String[] parts = event.split(";");
            objects.add("{\"header\":\"\",\"EVENTCATEGORY\":\"" + parts[0] + "\"}");
            StringBuilder data = new StringBuilder("{\"data\":\"\"");
            for (int i = 1; i < parts.length; i++) {
                // A limit of 2 keeps any further '=' inside the value, and double quotes in the
                // value are escaped so the JSON string stays closed.
                String[] field = parts[i].split("=", 2);
                data.append(",\"").append(field[0]).append("\":\"").append(field[1].replace("\"", "\\\"")).append('"');
            }
            objects.add(data.append('}').toString());
        }
        File in = new File(folder.getRoot(), inDir);
        in.mkdirs();
        Files.write(new File(in, "events.json").toPath(), ("[" + String.join(",\n", objects) + "]").getBytes());
        // The directory is handed to the job as its enrich.in.dir, so the example reads exactly
        // the file written above.
        run.start(xml, "enrich.in.dir", in);
        // messages counts everything logged, failures included. In the first test, 7 means 5
        // events on "out" plus 2 on "failLog".
        JobRun.await(() -> run.messages.size() >= expected, expected + " events logged");
    }

    /** The LAST_EXCEPTION of each event "failLog" logged, in order. */
    private static List<String> failures(JobRun run) {
        return run.events("failLog").stream().map(d -> d.header.get("LAST_EXCEPTION")).collect(Collectors.toList());
    }

    /** Each expected "NAME=value" must be the printed value of that field; a bare "NAME" must be absent. */
    private static void assertFields(Dumped data, String... expected) {
        for (String field : expected) {
            String[] nameAndValue = field.split("=", 2);
            // The failure message is the whole dumped event. A bare name expects null, which means
            // the field is absent.
            assertEquals(data.toString(), nameAndValue.length == 2 ? nameAndValue[1] : null, data.get(nameAndValue[0]));
        }
    }

    @Test
    public void clientOrderIdsAreChainedAndTheirCountersOutliveARestart() throws Exception {
        // The example's stores go into a temp folder. Both runs below see the same value, so the
        // second run finds the counters that the first one saved.
        System.setProperty("enrich.dir", folder.newFolder("db").getPath());
        try (JobRun run = new JobRun()) {
            // Trace: the START_OF_DAY at out index 0 sets the date 20240315. ORDER A1 gets A1-1,
            // AMEND version 2 gets A1-2, and EXEC keeps A1-2. CANCEL moves the internal id to
            // A1-3, while its external id gets a C before the root. EXEC of the unknown B9 and a
            // second AMEND with version 2 both go to failLog.
            start(run, "enrich-clordid.xml", "day1", 7,
                    "CONTROL_EVENT;EVENTTYPE=START_OF_DAY;BUSINESSDATE=20240315",
                    "DATA_EVENT;EVENTTYPE=ORDER;ORDERID=A1;VERSION=1;ACCOUNT=AC",
                    "DATA_EVENT;EVENTTYPE=AMEND;ORDERID=A1;VERSION=2;ACCOUNT=AC",
                    "DATA_EVENT;EVENTTYPE=EXEC;ORDERID=A1;VERSION=2;ACCOUNT=AC",
                    "DATA_EVENT;EVENTTYPE=CANCEL;ORDERID=A1;VERSION=2;ACCOUNT=AC",
                    "DATA_EVENT;EVENTTYPE=EXEC;ORDERID=B9;VERSION=1;ACCOUNT=AC",
                    "DATA_EVENT;EVENTTYPE=AMEND;ORDERID=A1;VERSION=2;ACCOUNT=AC");
            List<Dumped> out = run.events("out");
            assertEquals(5, out.size());
            assertFields(out.get(1), "CLORDID=20240315.A1-1", "ORIGCLORDID", "EXTCLORDID=20240315.A1-1", "ACCOUNTCHAIN=AC-0");
            assertFields(out.get(2), "ORIGCLORDID=20240315.A1-1", "CLORDID=20240315.A1-2", "EXTORIGCLORDID=20240315.A1-1",
                    "EXTCLORDID=20240315.A1-2", "PREVACCOUNTCHAIN=AC-0", "ACCOUNTCHAIN=AC-1");
            assertFields(out.get(3), "CLORDID=20240315.A1-2", "ORIGCLORDID", "EXTCLORDID=20240315.A1-2", "ACCOUNTCHAIN=AC-1");
            assertFields(out.get(4), "ORIGCLORDID=20240315.A1-2", "CLORDID=20240315.A1-3", "EXTORIGCLORDID=20240315.A1-2",
                    "EXTCLORDID=20240315.CA1-2", "ACCOUNTCHAIN=AC-2");
            assertEquals(Arrays.asList("Cannot process execution without original order",
                    "Cannot process amend with the same or smaller version number 2 vs current 2 for order A1"), failures(run));
        }
        // A new run on the same store continues where the first run stopped. Internal ids resume
        // at A1-4/A1-5, the external ids follow VERSION 3, and ACCOUNTCHAIN resumes at AC-3.
        try (JobRun run = new JobRun()) {
            start(run, "enrich-clordid.xml", "restart", 4,
                    "CONTROL_EVENT;EVENTTYPE=START_OF_DAY;BUSINESSDATE=20240315",
                    "DATA_EVENT;EVENTTYPE=AMEND;ORDERID=A1;VERSION=3;ACCOUNT=AC",
                    "CONTROL_EVENT;EVENTTYPE=START_OF_DAY;BUSINESSDATE=20240318",
                    "DATA_EVENT;EVENTTYPE=ORDER;ORDERID=A1;VERSION=1;ACCOUNT=AC");
            List<Dumped> out = run.events("out");
            assertFields(out.get(1), "ORIGCLORDID=20240315.A1-4", "CLORDID=20240315.A1-5", "EXTORIGCLORDID=20240315.A1-2",
                    "EXTCLORDID=20240315.A1-3", "PREVACCOUNTCHAIN=AC-2", "ACCOUNTCHAIN=AC-3");
            // Index 2 is the second START_OF_DAY. Under the new date 20240318 the order ids
            // restart at -1, but ACCOUNTCHAIN carries on at AC-3.
            assertFields(out.get(3), "CLORDID=20240318.A1-1", "EXTCLORDID=20240318.A1-1", "ACCOUNTCHAIN=AC-3");
        }
    }

    @Test
    public void orderDataIsCopiedOntoAmendsAndCancels() throws Exception {
        System.setProperty("enrich.dir", folder.newFolder("db").getPath());
        try (JobRun run = new JobRun()) {
            String order = "DATA_EVENT;EVENTTYPE=ORDER;CLIENTORDERID=C1;ORDERTYPE=LIMIT;CLIENT=ACME;SYMBOL=VOD;SIDE=1;CURRENCY=GBP";
            // The same order is sent at both ends, so the last one is rejected as a duplicate and
            // only three events reach "out".
            start(run, "enrich-attached.xml", "in", 4, order,
                    "DATA_EVENT;EVENTTYPE=AMEND;CLIENTORDERID=C2;ORIGINALCLIENTORDERID=C1;ORDERTYPE=MARKET",
                    "DATA_EVENT;EVENTTYPE=CANCEL;CLIENTORDERID=C3;ORIGINALCLIENTORDERID=C1", order);
            List<Dumped> out = run.events("out");
            assertEquals(3, out.size());
            // Fields the order never had are copied too and print as the string "null".
            String[] copied = {"CLIENT=ACME", "SYMBOL=VOD", "SIDE=1", "CURRENCY=GBP", "SECURITYTYPE=null", "INSTRUMENTID=null"};
            assertFields(out.get(1), copied);
            // The amend keeps its own ORDERTYPE, while the cancel, which has none, takes the
            // order's LIMIT at 203.
            assertFields(out.get(1), "ORDERTYPE=MARKET", "CLIENTORDERID=C2");
            assertFields(out.get(2), copied);
            assertFields(out.get(2), "ORDERTYPE=LIMIT", "CLIENTORDERID=C3");
            assertEquals(Arrays.asList("Cannot process duplicate order with Client Order ID C1"), failures(run));
        }
    }

    @Test
    public void rulesInjectFormulasAndHandEventsToProcessors() throws Exception {
        try (JobRun run = new JobRun()) {
            // The first event, a buy with ADV30 150, gets BIGBUY and ADVX2 = 2 × 150. The second,
            // with ADV30 50, gets neither. The third, a sell, gets neither either, but its ADV30
            // comes out as 20000, so the example's rules rewrite that field for it.
            start(run, "enrich-rules.xml", "in", 3,
                    "DATA_EVENT;ADV30=150;SIDE=1", "DATA_EVENT;ADV30=50;SIDE=1", "DATA_EVENT;ADV30=150;SIDE=2");
            List<Dumped> out = run.events("out");
            assertFields(out.get(0), "BIGBUY=Y", "ADVX2=300", "ADV30=150");
            assertFields(out.get(1), "BIGBUY", "ADVX2", "ADV30=50");
            assertFields(out.get(2), "BIGBUY", "ADVX2", "ADV30=20000");
        }
    }

    @Test
    public void theFirstMatchingOverrideOfEachThresholdIsAdded() throws Exception {
        // The thresholds come from the test resource file that thresholdsFile resolves.
        System.setProperty("global.ca.thresholds.file", thresholdsFile());
        try (JobRun run = new JobRun()) {
            start(run, "enrich-thresholds.xml", "in", 3,
                    "DATA_EVENT;CLIENT=ACME;EXCHANGEID=XLON;SYMBOL=VOD;SIDE=1",
                    "DATA_EVENT;CLIENT=OTHER;EXCHANGEID=XLON;SYMBOL=VOD;SIDE=2",
                    "DATA_EVENT;CLIENT=OTHER;EXCHANGEID=XLON;SYMBOL=BP;SIDE=1");
            List<Dumped> out = run.events("out");
            // Only the ACME client override applies, giving one four-item entry.
            assertFields(out.get(0), "thresholdOverrides=[MAXQTY, 5000, CLIENT==\"ACME\", big client]");
            String both = out.get(1).get("thresholdOverrides");
            // The sell of VOD on XLON matches two overrides, MAXQTY and MAXNOTIONAL. That gives 2
            // × 4 items and 8 comma-separated parts. The buy of BP by OTHER matches nothing, so at
            // 234 the field is absent.
            assertEquals(both, 8, both.split(", ").length);
            assertTrue(both, both.contains("MAXQTY, 2000, EXCHANGEID==\"XLON\" && SYMBOL==\"VOD\", liquid line")
                    && both.contains("MAXNOTIONAL, 250000, SIDE == \"2\", sells"));
            assertFields(out.get(2), "thresholdOverrides");
        }
    }

    static String thresholdsFile() throws Exception {
        // Going through toURI turns the classpath resource into a plain file path that can be set
        // as a property.
        return new File(EnrichJobsTest.class.getResource("/enrich/thresholds.json").toURI()).getPath();
    }

    @Test
    public void theNewestMappingFileMapsAccountsToClients() throws Exception {
        File maps = folder.newFolder("maps");
        // The older file is older by its name date and also by its modification time, backdated
        // one day. Mapping ACC1 to CLIENTA rather than OLDCLIENT shows that the newer file is
        // used.
        File older = new File(maps, "20240314_acc.DATA");
        Files.write(older.toPath(), "ACC1,OLDCLIENT\n".getBytes());
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        // A quoted value keeps its embedded comma, so ACC2 maps to "CLIENT, B" as a whole.
        Files.write(new File(maps, "20240315_acc.DATA").toPath(), "ACC1,CLIENTA\nACC2,\"CLIENT, B\"\nnot a mapping\n".getBytes());
        System.setProperty("enrich.maps.dir", maps.getPath());
        try (JobRun run = new JobRun()) {
            // ACC9 has no mapping, and the example requires one, so that event goes to failLog
            // with the message checked below.
            start(run, "enrich-mapping.xml", "in", 3, "DATA_EVENT;ACCOUNT=ACC1", "DATA_EVENT;ACCOUNT=ACC2", "DATA_EVENT;ACCOUNT=ACC9");
            List<Dumped> out = run.events("out");
            assertFields(out.get(0), "CLIENT=CLIENTA");
            assertFields(out.get(1), "CLIENT=CLIENT, B");
            assertEquals(Arrays.asList("No accountToClient mapping defined for value ACC9 and the configuration requires one to exist"),
                    failures(run));
        }
    }

    @Test
    public void concurrentlyEnrichedEventsLeaveInInputOrder() throws Exception {
        try (JobRun run = new JobRun()) {
            // Six events go in, and output index i must hold SEQ=i. Each output event also carries
            // a SimpleProcessorFactory field, which shows it went through the concurrent
            // processor.
            start(run, "enrich-concurrent.xml", "in", 6, "DATA_EVENT;SEQ=0", "DATA_EVENT;SEQ=1", "DATA_EVENT;SEQ=2",
                    "DATA_EVENT;SEQ=3", "DATA_EVENT;SEQ=4", "DATA_EVENT;SEQ=5");
            List<Dumped> out = run.events("out");
            for (int i = 0; i < 6; i++) {
                assertFields(out.get(i), "SEQ=" + i);
                assertTrue(out.get(i).get("SimpleProcessorFactory").startsWith("TEST: "));
            }
        }
    }

    @Test
    public void clientAndTraderAreEncryptedWithTheConfiguredKey() throws Exception {
        // With a fixed key, the same value always encrypts to the same text. Both CLIENT=abc
        // events print one ciphertext, the event without TRADERID still has none, and OTHER stays
        // plain.
        System.setProperty("global.encryption.enabled", "true");
        System.setProperty("global.encryption.key", "secret");
        try (JobRun run = new JobRun()) {
            start(run, "transform-encrypt.xml", "in", 2, "DATA_EVENT;CLIENT=abc;TRADERID=t1;OTHER=x", "DATA_EVENT;CLIENT=abc;OTHER=y");
            List<Dumped> out = run.events("out");
            assertFields(out.get(0), "CLIENT=CxMyqvMyUopcTfY/E+W+Kw==", "TRADERID=gzB3g4zuhYoPIHFGfNCYOw==", "OTHER=x");
            assertFields(out.get(1), "CLIENT=CxMyqvMyUopcTfY/E+W+Kw==", "TRADERID", "OTHER=y");
        }
    }
}
