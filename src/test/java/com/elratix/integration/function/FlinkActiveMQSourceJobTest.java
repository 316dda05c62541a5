package com.elratix.integration.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.LogCapture;
import com.elratix.integration.transform.DumpMessagePassthrough;
import com.elratix.integration.util.StreamMain;
import java.nio.charset.StandardCharsets;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Session;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FlinkActiveMQSourceJobTest {

    @After
    public void clearSettings() {
        System.clearProperty("global.ca.prf.parallelism");
        System.clearProperty("global.ca.prf.partitionkey");
    }

    @Test
    public void jsonBytesMessagesBecomeEvents() throws Exception {
        System.setProperty("amq.url", "tcp://localhost:40463");
        System.setProperty("global.ca.prf.parallelism", "2");
        System.setProperty("global.ca.prf.partitionkey", "ORDERID");
        try (LogCapture dumped = new LogCapture(DumpMessagePassthrough.class);
                ClassPathXmlApplicationContext broker = new ClassPathXmlApplicationContext("examples/sources-broker.xml")) {
            Connection connection = broker.getBean(ConnectionFactory.class).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createQueue("IN.Q"));
                for (String json : new String[] {
                        "{\"header\":{\"EVENTCATEGORY\":\"DATA_EVENT\",\"ORIGINATOR_ID\":\"t1\"},\"data\":{\"ORDERID\":\"O1\",\"QTY\":100}}",
                        "{\"header\":{\"EVENTCATEGORY\":\"DATA_EVENT\",\"SOURCE_DESCRIPTION\":\"desk-A\"},\"data\":{\"ORDERID\":\"O2\",\"PRICE\":1.5}}"}) {
                    BytesMessage message = session.createBytesMessage();
                    message.writeBytes(json.getBytes(StandardCharsets.UTF_8));
                    producer.send(message);
                }
            } finally {
                connection.close();
            }

            StreamMain.main(new String[] {"examples/sources-flink-amq.xml"});

            String all = dumped.all();
            assertEquals(all, 2, dumped.messages().size());
            assertTrue(all, all.contains("ORDERID = O1") && all.contains("QTY = 100") && all.contains("SOURCE_DESCRIPTION = IN.Q"));
            assertTrue(all, all.contains("ORDERID = O2") && all.contains("PRICE = 1.5") && all.contains("ORIGINATOR_ID = desk-A"));
            assertEquals(all, 2, all.split("EVENTCATEGORY = DATA_EVENT").length - 1);
        }
    }
}
