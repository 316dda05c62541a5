package com.elratix.integration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * examples/transport-udm.xml: MappingKeysSetter and ProductKeyInjector in front of UdmBasedDatConverter.
 * The converter's writers and save thread are static, so the file test runs first, while its
 * thread is the only one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransportUdmJobTest {

    private static final String HEADER = "EVENTTYPE,CLIENTORDERID,EXECUTIONID,CLIENT,SECURITYTYPE,INSTRUMENTID,SYMBOL,SIDE,QUANTITY,PRICE,"
            + "EXECUTIONPRICE,ORDERTYPE,TIMEINFORCE,ORDERDATETIME,TRADEDATETIME,ISDA_TAXONOMY,UNDERLYINGASSET1,TENOR,NOTIONALCURRENCY1,"
            + "RESETFREQUENCY1,MATURITYDATE\n";
    /**
     * Matches table files such as ORDER_VERSION_1700.DAT, giving "ORDER_VERSION"; the index file,
     * made only of digits, does not match.
     */
    private static final Pattern TABLE_FILE = Pattern.compile("([A-Z_]+)_\\d+\\.DAT");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void a_ordersExecutionsAndSwapsBecomeDatFilesListedInAnIndex() throws Exception {
        File out = folder.newFolder("out");
        try (JobRun run = run(out, HEADER
                + "ORDER,ORD1,,ACME,EQ,VOD.L,VOD,1,100,1.5,,2,0,2020-01-02 10:11:12.123,,,,,,,\n"
                + "EXEC,ORD1,EX1,ACME,EQ,VOD.L,,,100,,1.5,,,,2020-01-02 10:11:13.000,,,,,,\n"
                + "EXEC,,SW1,ACME,SWP,,,,,,,,,,,InterestRate:IRSwap:FixedFloat,USD-LIBOR-3M,5Y,USD,3M,2025-01-02 00:00:00.000\n")) {
            // Six records in all: one order, two executions, one account and two products.
            JobRun.await(() -> records(out).values().stream().mapToInt(List::size).sum() == 6, "all tables written");
        }
        Map<String, List<List<String>>> tables = records(out);

        List<String> order = tables.get("ORDER_VERSION").get(0);
        // An order record has 144 values; side 1 appears as B, time in force 0 as DAY, order type
        // 2 as L, and the order time as dd/MM/yyyy.
        assertEquals(144, order.size());
        assertEquals(Arrays.asList("ORD1", "B", "DAY", "L", "02/01/2020 10:11:12.123"),
                Arrays.asList(order.get(1), order.get(21), order.get(41), order.get(42), order.get(105)));

        List<List<String>> executions = tables.get("EXECUTION");
        assertEquals(2, executions.size());
        assertEquals(Arrays.asList("EX1", 233, "02/01/2020 10:11:13.000", "ORD1"),
                Arrays.asList(executions.get(0).get(0), executions.get(0).size(), executions.get(0).get(19), executions.get(0).get(62)));
        assertEquals(Arrays.asList("SW1", 233), Arrays.asList(executions.get(1).get(0), executions.get(1).size()));

        List<List<String>> accounts = tables.get("ACCOUNT");
        // Three events from one client yield one ACCOUNT record.
        assertEquals("the same CLIENT three times in one window", 1, accounts.size());
        assertEquals(Arrays.asList("ACME", 192), Arrays.asList(accounts.get(0).get(0), accounts.get(0).size()));

        List<List<String>> products = tables.get("PRODUCT");
        assertEquals(2, products.size());
        assertEquals(Arrays.asList("VOD.L", 129), Arrays.asList(products.get(0).get(0), products.get(0).size()));
        List<String> swap = products.get(1);
        assertEquals(Arrays.asList("5fc8082541835d194347bc2fe33555577764a44d", "IR", "InterestRate FixedFloat USD-LIBOR-3M 5Y USD 3M 02/01/2025 00:00:00.000",
                        "SWP", "Cash", "IRSwap", "InterestRate", "FixedFloat"),
                Arrays.asList(swap.get(0), swap.get(2), swap.get(46), swap.get(48), swap.get(53), swap.get(102), swap.get(103), swap.get(115)));

        // The index is named by the same milliseconds as the table files and lists them one per
        // CRLF-separated line, four here for four tables.
        File[] indexes = out.listFiles((dir, name) -> name.matches("\\d+\\.DAT"));
        assertEquals(1, indexes.length);
        List<String> listed = Arrays.asList(new String(Files.readAllBytes(indexes[0].toPath())).split("\r\n"));
        String millis = indexes[0].getName().replace(".DAT", "");
        assertEquals(4, listed.size());
        for (String table : tables.keySet()) {
            assertTrue(listed.toString(), listed.contains(table + "_" + millis + ".DAT"));
        }
    }

    @Test
    public void b_swapsGetProductKeyAsSymbolAndEventsTheirAssetClassAndInstrumentType() throws Exception {
        try (JobRun run = run(folder.newFolder("out"), HEADER
                + "EXEC,,SW2,ACME,SWP,,,,,,,,,,,InterestRate:IRSwap:FixedFloat,USD-LIBOR-3M,5Y,USD,3M,2025-01-02 00:00:00.000\n"
                + "EXEC,,SW3,ACME,EQ,,MYSWAP,,,,,,,,,InterestRate:IRSwap:FixedFloat,EUR-EURIBOR-6M,10Y,EUR,6M,\n"
                + "EXEC,,SW4,ACME,EQ,,,,,,,,,,,Credit:Unknown,,,,,\n"
                + "EXEC,,SW5,ACME,SWP,,,,,,,,,,,,USD-LIBOR-3M,5Y,USD,3M,\n"
                + "ORDER,F1,,ACME,FUT,FGBLH0,FGBL,1,5,170.5,,2,0,2020-01-02 10:00:00.000,,,,,,,\n")) {
            // Four of the five events come out; SW4's taxonomy is not in the ISDA file, so it is
            // dropped.
            JobRun.await(() -> run.logged("converted").size() == 4, "four events converted");
            List<String> converted = run.logged("converted");

            String key = "InterestRate FixedFloat USD-LIBOR-3M 5Y USD 3M 2025-01-02 00:00:00.000";
            // The key joins the first and last taxonomy parts with the underlying, tenor,
            // currency, reset frequency and maturity, separated by spaces.
            assertFields(converted.get(0), "ASSET_CLASS = IR", "INSTRUMENT_TYPE = SWP", "SYMBOL = " + key, "PRODUCT_KEY = " + key);
            // the ISDA codes come before SECURITYTYPE EQ, and a SYMBOL already set stays
            assertFields(converted.get(1), "ASSET_CLASS = IR", "INSTRUMENT_TYPE = SWP", "SYMBOL = MYSWAP",
                    "PRODUCT_KEY = InterestRate FixedFloat EUR-EURIBOR-6M 10Y EUR 6M\n");
            // a taxonomy missing from the ISDA file drops the event, and a swap without one gets the empty key
            assertFields(converted.get(2), "EXECUTIONID = SW5", "INSTRUMENT_TYPE = SWP", "PRODUCT_KEY = \n");
            // A future without taxonomy gets an empty ASSET_CLASS, keeps its SYMBOL and no
            // PRODUCT_KEY.
            assertFields(converted.get(3), "ASSET_CLASS = \n", "INSTRUMENT_TYPE = FUT", "SYMBOL = FGBL");
            assertFalse(converted.get(3).contains("PRODUCT_KEY"));
        }
    }

    /**
     * Each field must follow a tab in the event text; the appended newline lets an expected value
     * ending in "\n" match a field that is last, and pins values such as an empty PRODUCT_KEY
     * exactly.
     */
    private static void assertFields(String event, String... fields) {
        for (String field : fields) {
            assertTrue(event, (event + "\n").contains("\t" + field));
        }
    }

    private JobRun run(File out, String csv) throws IOException {
        File in = folder.newFolder();
        // in place before the start, so it is read while the save thread sleeps its first second
        Files.write(new File(in, "trades.csv").toPath(), csv.getBytes());
        // The input folder and output folder reach the job configuration as in.dir and udm.outDir.
        return new JobRun().start("transport-udm.xml", "in.dir", in, "udm.outDir", out);
    }

    /** The records of every table file in the directory, by table, each split into its values. */
    private static Map<String, List<List<String>>> records(File dir) {
        // A TreeMap keeps tables sorted by name, so test a checks the index against them in a
        // fixed order.
        Map<String, List<List<String>>> tables = new TreeMap<>();
        for (File file : dir.listFiles()) {
            Matcher table = TABLE_FILE.matcher(file.getName());
            if (table.matches()) {
                try {
                    // The record separator is quoted because it holds regex metacharacters, and
                    // split with -1 keeps trailing empty values, so record sizes such as 144 count
                    // them.
                    for (String record : new String(Files.readAllBytes(file.toPath())).split(Pattern.quote("~@^*^@~"))) {
                        tables.computeIfAbsent(table.group(1), t -> new ArrayList<>()).add(Arrays.asList(record.split("~##~", -1)));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return tables;
    }
}
