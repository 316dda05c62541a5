package com.elratix.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/core-printers.xml: per-line, one-line, JSON-file and obfuscating printers in a chain. */
public class PrinterJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachPrinterShowsTheEventItsWayAndPassesItOn() throws Exception {
        File in = folder.newFolder("in");
        File work = folder.newFolder("work");
        Files.write(new File(work, "client-names.txt").toPath(), "X1\nX2\n".getBytes());
        Files.write(new File(in, "trades.csv").toPath(), "ACME,1.5,ACC1\nBETA,2.0,ACC2\nACME,3.0,ACC3\n".getBytes());

        try (JobRun run = new JobRun(SmartDataEventPrinter.class, SmartObfuscatingDataEventPrinter.class)
                .start("core-printers.xml", "in.dir", in, "work.dir", work)) {
            JobRun.await(() -> run.messages.stream().filter(m -> m.matches("X\\d")).count() == 3, "three obfuscated events");

            // Offsets count from the first event's header: 0 to 3 come from the line printer and 4
            // onward from the one-line printer.
            List<String> printed = run.messages.subList(run.messages.indexOf("linePrinter Incoming message:"), run.messages.size());
            assertEquals("linePrinter Incoming message:", printed.get(0));
            assertEquals("DATA_EVENT", printed.get(1));
            assertEquals("\tCLIENT               : ACME", printed.get(2));
            assertEquals("\tPRICE                : 1.5", printed.get(3));
            assertEquals("oneLinePrinter Incoming message:", printed.get(4));
            // The one-line form of the first event carries only ACCOUNT and PRICE, with CLIENT
            // left out.
            assertEquals("ACCOUNT=ACC1,PRICE=1.5", printed.get(6));
            assertTrue(printed.contains("ACCOUNT=ACC2,PRICE=2.0"));
            // No line has ACCOUNT in the padded per-line form, so the line printer leaves that
            // field out.
            assertTrue(printed.stream().noneMatch(m -> m.contains("ACCOUNT   ")));
            // ACME gets X1, BETA gets X2 and the second ACME gets X1 again, so an equal value is
            // given the same name.
            assertEquals(List.of("X1", "X2", "X1"), printed.stream().filter(m -> m.matches("X\\d")).collect(Collectors.toList()));
        }

        // The file is read only after the run is closed, when the job has stopped writing to it.
        String json = new String(Files.readAllBytes(new File(work, "events.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.startsWith("[{\"header\":{"));
        assertTrue(json, json.contains("\"EVENTCATEGORY\":\"DATA_EVENT\"},\"data\":{\"CLIENT\":\"ACME\",\"PRICE\":\"1.5\",\"ACCOUNT\":\"ACC1\"}},\n"));
        assertTrue(json, json.endsWith("\"data\":{\"CLIENT\":\"ACME\",\"PRICE\":\"3.0\",\"ACCOUNT\":\"ACC3\"}},\n"));
        // There is one line per event, and each line ends with "}}," and a newline, the last line
        // included, as the endsWith check shows.
        assertEquals(3, json.split("\n").length);
    }
}
