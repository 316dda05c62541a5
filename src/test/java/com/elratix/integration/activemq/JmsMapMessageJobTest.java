package com.elratix.integration.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.LogCapture;
import com.elratix.integration.transform.DumpMessagePassthrough;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class JmsMapMessageJobTest {

    @Test
    public void mapEntriesBecomeDataFields() throws Exception {
        System.setProperty("amq.url", "tcp://localhost:40462");
        try (LogCapture dumped = new LogCapture(DumpMessagePassthrough.class);
                ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("examples/sources-jms-map.xml")) {
            Connection connection = context.getBean(ConnectionFactory.class).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue("MAPS"));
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

            dumped.await("ORDERID = O1", 1, 10000);
            assertEquals(dumped.all(), 1, dumped.messages().size());
            String event = dumped.messages().get(0);
            assertTrue(event, event.contains("EVENTCATEGORY = DATA_EVENT") && event.contains("LAST_EXCEPTION = \n")
                    && event.contains("QTY = 100") && event.contains("PRICE = 1.5") && event.contains("ORIGINATOR_ID = ID:"));
        }
    }
}
