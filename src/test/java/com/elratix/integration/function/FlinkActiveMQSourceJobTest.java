/*
 * Sends two JSON events as byte messages to the queue IN.Q, then runs the sources-flink-amq.xml
 * stream job and checks the two events it produces. JobRun starts sources-broker.xml with the
 * broker URL, parallelism 2 and partition key ORDERID, and its ConnectionFactory bean is used for
 * sending. The messages are queued before StreamMain.main runs, so the job finds them already
 * waiting.
 */
package com.elratix.integration.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import com.elratix.integration.util.StreamMain;
import java.nio.charset.StandardCharsets;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Session;
import org.junit.After;
import org.junit.Test;

public class FlinkActiveMQSourceJobTest {

    @After
    public void clearSettings() {
        System.clearProperty("global.ca.prf.parallelism");
        // Cleared after each test so later tests in the JVM do not run with this parallelism and
        // partition key.
        System.clearProperty("global.ca.prf.partitionkey");
    }

    @Test
    public void jsonBytesMessagesBecomeEvents() throws Exception {
        try (JobRun run = new JobRun().start("sources-broker.xml", "amq.url", "tcp://localhost:40463",
                "global.ca.prf.parallelism", "2", "global.ca.prf.partitionkey", "ORDERID")) {
            Connection connection = run.bean(ConnectionFactory.class).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue("IN.Q"));
                for (String json : new String[] {
                        "{\"header\":{\"EVENTCATEGORY\":\"DATA_EVENT\",\"ORIGINATOR_ID\":\"t1\"},\"data\":{\"ORDERID\":\"O1\",\"QTY\":100}}",
                        "{\"header\":{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SOURCE_DESCRIPTION\":\"desk-A\"},\"data\":{\"ORDERID\":\"O2\",\"PRICE\":1.5}}"}) {
                    BytesMessage message = session.createBytesMessage();
                    // The JSON text is sent unchanged as UTF-8 bytes in a BytesMessage, not as a
                    // TextMessage.
                    message.writeBytes(json.getBytes(StandardCharsets.UTF_8));
                    producer.send(message);
                }
            } finally {
                connection.close();
            }

            StreamMain.main(new String[] {"examples/sources-flink-amq.xml"});

            String all = run.all();
            assertEquals(all, 2, run.messages.size());
            // The header values come out changed: the first event sent ORIGINATOR_ID t1 yet shows
            // SOURCE_DESCRIPTION as the queue name IN.Q, and the second sent SOURCE_DESCRIPTION
            // desk-A yet shows it as ORIGINATOR_ID.
            assertTrue(all, all.contains("ORDERID = O1") && all.contains("QTY = 100") && all.contains("SOURCE_DESCRIPTION = IN.Q"));
            assertTrue(all, all.contains("ORDERID = O2") && all.contains("PRICE = 1.5") && all.contains("ORIGINATOR_ID = desk-A"));
            // Counts occurrences by splitting: two matches give three pieces, so length minus one
            // is 2, one DATA_EVENT per event.
            assertEquals(all, 2, all.split("EVENTCATEGORY = DATA_EVENT").length - 1);
        }
    }
}
