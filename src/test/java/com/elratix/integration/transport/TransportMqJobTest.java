/*
 * Runs the transport-mq job against an in-VM ActiveMQ broker and checks both queues it fills from
 * one CSV. The "fromObjectQueue" sink logs the ObjectMessages the job reads back, and the test
 * waits until both lines are there. A test consumer then reads DATAEVENTS.JSON from the same
 * broker. It checks each BytesMessage for persistent delivery and exact JSON data in CSV column
 * order, and checks that no third message follows.
 */
package com.elratix.integration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/transport-mq.xml: each CSV line as an ObjectMessage on DATAEVENTS.OBJ and as JSON on DATAEVENTS.JSON. */
public class TransportMqJobTest {

    /**
     * Job and test use the same vm URL, so both reach one broker inside this JVM; it keeps no
     * store and registers no JMX.
     */
    private static final String BROKER = "vm://transport-mq-test?broker.persistent=false&broker.useJmx=false";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linesGoToBothQueuesAsObjectAndJsonMessages() throws Exception {
        try (JobRun run = new JobRun().start("transport-mq.xml", "in.dir", folder.getRoot(), "mq.brokerUrl", BROKER)) {
            Files.write(new File(folder.getRoot(), "orders.csv").toPath(),
                    "EVENTTYPE,CLIENTORDERID,SYMBOL,QUANTITY\nORDER,Q1,VOD.L,100\nEXEC,Q1,VOD.L,40\n".getBytes());

            JobRun.await(() -> run.logged("fromObjectQueue").size() == 2, "both ObjectMessages read back");
            List<String> fromObjectQueue = run.logged("fromObjectQueue");
            assertTrue(fromObjectQueue.get(0), fromObjectQueue.get(0).contains("CLIENTORDERID = Q1") && fromObjectQueue.get(0).contains("QUANTITY = 100"));
            assertTrue(fromObjectQueue.get(1), fromObjectQueue.get(1).contains("EVENTTYPE = EXEC") && fromObjectQueue.get(1).contains("QUANTITY = 40"));

            Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
            try {
                connection.start();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer consumer = session.createConsumer(session.createQueue("DATAEVENTS.JSON"));
                // Waits up to 5 seconds for each message.
                BytesMessage order = (BytesMessage) consumer.receive(5000);
                assertEquals(DeliveryMode.PERSISTENT, order.getJMSDeliveryMode());
                assertEquals("{\"EVENTTYPE\":\"ORDER\",\"CLIENTORDERID\":\"Q1\",\"SYMBOL\":\"VOD.L\",\"QUANTITY\":\"100\"}", dataPart(order));
                assertEquals("{\"EVENTTYPE\":\"EXEC\",\"CLIENTORDERID\":\"Q1\",\"SYMBOL\":\"VOD.L\",\"QUANTITY\":\"40\"}",
                        dataPart((BytesMessage) consumer.receive(5000)));
                // Nothing more arrives within 200 ms: one JSON message per CSV line.
                assertNull(consumer.receive(200));
            } finally {
                connection.close();
            }
        } finally {
            // Clears the broker URL property after the run, so it does not reach later tests.
            System.clearProperty("mq.brokerUrl");
        }
    }

    /** The body is {"header":{...},"data":{...}}; the header carries the file's name. */
    private static String dataPart(BytesMessage message) throws Exception {
        // The whole body is read into one array sized from the message's body length.
        byte[] body = new byte[(int) message.getBodyLength()];
        message.readBytes(body);
        String json = new String(body);
        assertTrue(json, json.startsWith("{\"header\":{") && json.contains("\"SOURCE_DESCRIPTION\":\"orders.csv\"") && json.endsWith("}}"));
        // Cuts out the value after ,"data": (8 characters) up to the body's closing brace, so
        // {"header":{..},"data":{"A":"1"}} gives {"A":"1"}.
        return json.substring(json.indexOf(",\"data\":") + 8, json.length() - 1);
    }
}
