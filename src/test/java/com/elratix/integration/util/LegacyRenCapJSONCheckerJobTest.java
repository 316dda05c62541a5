/*
 * Checks LegacyRenCapJSONChecker.main against fixed inputs. The test writes one order object to
 * /tmp/order.json and two exec objects to /tmp/exec.json, then captures System.out while main
 * runs. It expects one "Parsed item" line per field value, order file first, in object and field
 * order. A file that existed before the test is saved and written back afterwards, and a file the
 * test created is deleted.
 */
package com.elratix.integration.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

/** The diagnostic main prints every field value of the objects in /tmp/order.json, then /tmp/exec.json. */
public class LegacyRenCapJSONCheckerJobTest {

    @Test
    public void printsEachFieldValueOfEachObject() throws Exception {
        Path order = Paths.get("/tmp/order.json");
        // null records that no file was there, so the finally block deletes the test file instead
        // of restoring old content.
        byte[] earlierOrder = Files.exists(order) ? Files.readAllBytes(order) : null;
        Files.write(order, "{\"id\":\"O1\",\"qty\":\"100\"}\n".getBytes());
        Path exec = Paths.get("/tmp/exec.json");
        byte[] earlier = Files.exists(exec) ? Files.readAllBytes(exec) : null;
        Files.write(exec, "{\"id\":\"7\",\"px\":\"1.5\"}\n{\"id\":\"8\",\"px\":\"2.25\",\"side\":\"BUY\"}\n".getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            LegacyRenCapJSONChecker.main(new String[0]);
        } finally {
            System.setOut(out);
            if (earlierOrder == null) {
                Files.delete(order);
            } else {
                Files.write(order, earlierOrder);
            }
            if (earlier == null) {
                Files.delete(exec);
            } else {
                Files.write(exec, earlier);
            }
        }
        // The trailing empty string makes the joined text end with a line separator, like the
        // output after the last value; for the first exec line, "7" comes before "1.5".
        assertEquals(String.join(System.lineSeparator(), "Parsed item 'O1'", "Parsed item '100'",
                "Parsed item '7'", "Parsed item '1.5'", "Parsed item '8'",
                "Parsed item '2.25'", "Parsed item 'BUY'", ""), printed.toString());
    }
}
