/*
 * Runs the delay-buffer job twice over the same backup directory. In the first run, an event whose
 * delay_text is 1.5 s ahead is held while an undelayed one passes, and it is released no earlier
 * than that time, followed by END_OF_DAY. A second event delayed to start+4 s is then dropped, and
 * a JMX "shutdown" writes the pending queue to delaybuffer.storage. The second run reads an empty
 * input folder, consumes the storage file at start, and releases the held event on time.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import javax.management.ObjectName;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 8: examples/transform-delay-buffer.xml on hand-made files, with a JMX shutdown and a restart. */
public class DelayBufferJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsAreReleasedOnTimeAndTheQueueSurvivesAShutdown() throws Exception {
        File backupDir = folder.newFolder("backup");
        // Set before both runs, so the second run finds the file the first one saved.
        System.setProperty("delaybuffer.dir", backupDir.getPath());
        File storage = new File(backupDir, "delaybuffer.storage");
        File in = folder.newFolder("in1");
        long start;
        try (JobRun run = new JobRun().start("transform-delay-buffer.xml", "in.dir", in)) {
            // Taken after the job has started and before the file is dropped. Both delays are
            // measured from this point, which cannot be later than the events' arrival.
            start = System.currentTimeMillis();
            // delay_text is start+1500 ms written in UTC with milliseconds by utc(), and the
            // undelayed line has no delay_text at all.
            JobRun.drop(in, "day.json", ""
                    + "{\"id\":\"late\",\"market\":\"XLON\",\"delay_text\":\"" + utc(start + 1500) + "\"}\n"
                    + "{\"id\":\"now\",\"market\":\"XLON\"}\n"
                    + "{\"eventCategory\":\"CONTROL_EVENT\",\"eventType\":\"END_OF_DAY\",\"market\":\"XLON\"}\n");
            Dumped now = run.await("out", 1).get(0);
            assertEquals("now", now.get("ID"));
            // "now" came out before 1.5 s had passed, so it was not held behind "late".
            assertTrue(System.currentTimeMillis() < start + 1500);
            List<Dumped> out = run.await("out", 3);
            assertEquals("late", out.get(1).get("ID"));
            assertTrue(System.currentTimeMillis() >= start + 1500);
            // MESSAGECOUNTER follows input order, so "late" (read first) is one below "now" even
            // though it comes out second.
            assertEquals(Long.parseLong(now.get("MESSAGECOUNTER")) - 1, Long.parseLong(out.get(1).get("MESSAGECOUNTER")));
            assertEquals("END_OF_DAY", out.get(2).get("EVENTTYPE"));

            JobRun.drop(in, "more.json", "{\"id\":\"held\",\"delay_text\":\"" + utc(start + 4000) + "\"}\n");
            // Gives the job time to read more.json, so "held" is in the queue when the shutdown
            // saves it.
            Thread.sleep(700);
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("JmxEventDispatcher:name=ClientAdapterMemoryManager"),
                    "notifyJmxEvents", new Object[] {"shutdown"}, new String[] {String.class.getName()});
            // The storage file already exists when invoke returns.
            assertTrue(storage.exists());
        }
        try (JobRun run = new JobRun().start("transform-delay-buffer.xml", "in.dir", folder.newFolder("in2"))) {
            // Gone right after the second start, which shows the restored queue was taken from the
            // file.
            assertFalse(storage.exists());
            assertEquals("held", run.await("out", 1).get(0).get("ID"));
            // The restored event kept its original release time of start+4000 ms.
            assertTrue(System.currentTimeMillis() >= start + 4000);
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("JmxEventDispatcher:name=ClientAdapterMemoryManager"),
                    "notifyJmxEvents", new Object[] {"shutdown"}, new String[] {String.class.getName()});
        }
    }

    private static String utc(long millis) {
        // The pattern matches the layout of delay_text. UTC keeps the text equal to the epoch
        // millis in any default zone, so 0 gives "1970-01-01 00:00:00.000".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
