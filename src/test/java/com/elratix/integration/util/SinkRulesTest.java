package com.elratix.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elratix.integration.JobRun;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Branches the printing sinks and the JMX fan-out rest on. */
public class SinkRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DataEvent event(EventType category, String field, String value) {
        DataEvent event = new DataEvent();
        event.setHeaderField(HeaderFields.EVENTCATEGORY, category);
        event.setDataField(field, value);
        return event;
    }

    @Test
    public void printerNamesControlEventsAndObfuscatorFallsBackWhenItsFileRunsOut() throws Exception {
        File names = folder.newFile("names.txt");
        Files.write(names.toPath(), "X1\n".getBytes());
        SmartObfuscatingDataEventPrinter printer = new SmartObfuscatingDataEventPrinter();
        printer.setKeyFieldToObfuscateFileMap(Map.of("CLIENT", names.getPath()));
        printer.init();

        // The JobRun only collects messages here, and no printer name is set, so each header is "
        // Incoming message:" with a leading space.
        try (JobRun run = new JobRun(SmartDataEventPrinter.class, SmartObfuscatingDataEventPrinter.class)) {
            // A control event returns true and prints a day message; END_OF_DAY and ROLLBACK_DAY
            // give different texts.
            assertTrue(printer.process(event(EventType.CONTROL_EVENT, "EVENTTYPE", "END_OF_DAY")));
            assertTrue(printer.process(event(EventType.CONTROL_EVENT, "EVENTTYPE", "ROLLBACK_DAY")));
            printer.process(event(EventType.DATA_EVENT, "CLIENT", "ACME"));
            printer.process(event(EventType.DATA_EVENT, "CLIENT", "BETA"));
            printer.process(event(EventType.DATA_EVENT, "PRICE", "1.5"));
            assertEquals(List.of(" Incoming message:", "CONTROL_EVENT", "Received END OF DAY event.",
                    " Incoming message:", "CONTROL_EVENT", "Received ROLLBACK DAY event.",
                    " Incoming message:", "DATA_EVENT", "X1", " Incoming message:", "DATA_EVENT", "DEFAULT_OBFUSCATED_KEY",
                    " Incoming message:", "DATA_EVENT", "1.5"), run.messages);
        }
    }

    @Test
    public void dispatcherStopsAtAThrowingReceiverAndPassesTheFailureOn() {
        List<String> received = new ArrayList<>();
        JmxEventDispatcher dispatcher = new JmxEventDispatcher();
        // Receivers are called in list order; the second one throws, so the third never gets the
        // command.
        dispatcher.setListOfInterestedBeans(List.of(command -> received.add("first " + command),
                command -> { throw new IllegalStateException("refused " + command); },
                command -> received.add("third " + command)));
        try {
            dispatcher.notifyJmxEvents("clear");
            fail("the receiver's failure must reach the caller");
        } catch (Exception e) {
            // Any exception type is accepted, but its message must be the receiver's own text,
            // "refused clear".
            assertEquals("refused clear", e.getMessage());
        }
        assertEquals(List.of("first clear"), received);
    }
}
