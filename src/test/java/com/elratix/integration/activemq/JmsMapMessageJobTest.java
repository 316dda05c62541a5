/*
 * Starts the JMS map-message example against a broker at a fixed local URL and sends three
 * messages to the MAPS queue: an empty map, a text message and a map with three entries. The test
 * then checks that only the last of these is logged, with its entries turned into data fields.
 */
package com.elratix.integration.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import org.junit.Test;

public class JmsMapMessageJobTest {

    @Test
    public void mapEntriesBecomeDataFields() throws Exception {
        try (JobRun run = new JobRun().start("sources-jms-map.xml", "amq.url", "tcp://localhost:40462")) {
            // The connection factory comes from the example's own context, so the messages go to
            // the broker the job reads from.
            Connection connection = run.bean(ConnectionFactory.class).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue("MAPS"));
                // The empty map and the text message are sent first; the count check below proves
                // that neither was logged.
                producer.send(session.createMapMessage());
                producer.send(session.createTextMessage("not a map"));
                MapMessage message = session.createMapMessage();
                message.setString("ORDERID", "O1");
                message.setInt("QTY", 100);
                message.setDouble("PRICE", 1.5d);
                producer.send(message);
            } finally {
                connection.close();
            }

            run.awaitText("ORDERID = O1", 1);
            // Exactly one logged message means that both earlier sends produced nothing, and the
            // failure text shows everything that was logged.
            assertEquals(run.all(), 1, run.messages.size());
            String event = run.messages.get(0);
            // "LAST_EXCEPTION = " followed by a line break shows that the header field was printed
            // with empty text. The int and the double print as 100 and 1.5. JMS message ids begin
            // with "ID:", so the originator id appears to be the message id.
            assertTrue(event, event.contains("EVENTCATEGORY = DATA_EVENT") && event.contains("LAST_EXCEPTION = \n")
                    && event.contains("QTY = 100") && event.contains("PRICE = 1.5") && event.contains("ORIGINATOR_ID = ID:"));
        }
    }
}
