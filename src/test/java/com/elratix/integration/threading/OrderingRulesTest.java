/*
 * Builds a StrictOrderingAggregateWrapper directly, with no job file. Its delegate chain is one
 * DroppingStage, its listener collects CLIENT values, and its thread factory makes a daemon
 * caretaker thread. Four events go in, and the one whose CLIENT is DROP is answered inside the
 * chain without ever reaching the listener. The test checks that A, B and C are still released in
 * arrival order and are not held behind the dropped event.
 */
package com.elratix.integration.threading;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class OrderingRulesTest {

    /** Passes on every event but those whose CLIENT is DROP. */
    private static class DroppingStage implements DataEventProcessor, DataEventPushSource {
        /**
         * Stays null until setListener is called, so a non-DROP event processed before then throws
         * NullPointerException.
         */
        private DataEventProcessor listener;

        @Override
        public void setListener(DataEventProcessor listener) {
            this.listener = listener;
        }

        @Override
        public boolean process(DataEvent event) throws Exception {
            // The short-circuit || returns true for DROP without calling the listener, so the
            // event counts as handled but goes no further. Any other event returns whatever the
            // listener returns.
            return "DROP".equals(event.getDataField("CLIENT")) || listener.process(event);
        }
    }

    @Test
    public void anEventDroppedInTheChainDoesNotHoldBackTheOnesAfterIt() throws Exception {
        // Releases may run on the caretaker thread while the test thread polls size(), so the list
        // must allow concurrent add and read.
        List<Object> released = new CopyOnWriteArrayList<>();
        StrictOrderingAggregateWrapper wrapper = new StrictOrderingAggregateWrapper(task -> {
            Thread thread = new Thread(task, "ordering-rules-caretaker");
            // A daemon thread cannot keep the JVM alive if the caretaker is still running when the
            // test ends.
            thread.setDaemon(true);
            return thread;
        });
        wrapper.setDelegateChain(List.of(new DroppingStage()));
        wrapper.setListener(event -> released.add(event.getDataField("CLIENT")));
        // Called only after the chain and the listener are in place.
        wrapper.init();

        for (String client : List.of("A", "DROP", "B", "C")) {
            DataEvent event = new DataEvent();
            event.setDataField("CLIENT", client);
            wrapper.process(event);
        }
        // The wait is for three events, not four, because DROP never reaches the listener.
        JobRun.await(() -> released.size() == 3, "three released events");
        assertEquals(List.of("A", "B", "C"), released);
    }
}
