package com.elratix.integration.threading;

import com.google.common.collect.Sets;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.transform.DataEventDelayBuffer;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class operates as a "wrapper" for a collection of {@link DataEventProcessor} instances.
 * Components in the wrapper may implement {@link ConcurrentDataEventProcessor} in which case they are permitted to operate
 * in non-blocking mode.
 *
 * Any events sent to this object are tagged with a labelled piece of event data (int value with a field label of {@link #ORDERING_TAG_LABEL})
 * then they are sent to the delegate components for processing. When processing completes and the event is captured in the @link {@link CapturingListener}
 * these events are stored and checked against the heading tag before sending to the listener.
 *
 */
public class StrictOrderingAggregateWrapper implements DataEventProcessor, DataEventPushSource {

    private static final Logger LOGGER = LogManager.getLogger(StrictOrderingAggregateWrapper.class);

    /**
     * Types are matched by exact class, so subclasses of a listed type are not rejected.
     */
    private static final Set<Class> INCOMPATIBLE_BEANS = Sets.<Class>newHashSet(DataEventDelayBuffer.class);

    public static final String ORDERING_TAG_LABEL = "CONCURRENT_ORDERING_FLAG";

    private List<DataEventProcessor> delegateChain;
    private DataEventProcessor delegateChainHead;
    private DataEventProcessor listener;

    /**
     * Tags are ints that go up by one per event. Past Integer.MAX_VALUE they wrap to negative
     * values.
     */
    private int nextNewEventOrderTag = 0;
    private int nextScheduledOutputTag = 0;
    private int maximumExpectedDisorder = 0;
    private long automaticQueueFlushTimeoutMillis = 30000;


    private final ThreadFactory outboxCaretakerFactory;
    private final OutboxCaretaker outboxCaretaker = new OutboxCaretaker();

    /**
     * Outbox queue is sorted according to sequenceID embedded in each event, as the thread uses a peek-do-poll mechanism this should be thread-safe.
     */
    private Queue<DataEvent> pendingDataEventsOutbox = new PriorityBlockingQueue<>(100, new Comparator<DataEvent>() {
        @Override
        public int compare(DataEvent o1, DataEvent o2) {
            // Null events, or tags that are missing or not Integer, compare as equal, so such
            // events have no defined position relative to others.
            if (o1 == null || o2 == null) {
                return 0;
            }

            Object o1Order = o1.getDataField(ORDERING_TAG_LABEL);
            Object o2Order = o2.getDataField(ORDERING_TAG_LABEL);
            if (o1Order == null || o2Order == null || !(o1Order instanceof Integer) || !(o2Order instanceof Integer)) {
                return 0;
            } else {
                return Integer.compare((Integer) o1Order - (Integer) o2Order, 0);
            }
        }
    });


    private final DataEventProcessor capturingListener = new CapturingListener();

    public StrictOrderingAggregateWrapper() {
        // Executors.defaultThreadFactory creates non-daemon threads. The caretaker never returns,
        // so its thread runs for the life of the process.
        this(Executors.defaultThreadFactory());
    }

    public StrictOrderingAggregateWrapper(ThreadFactory outboxCaretakerFactory) {
        this.outboxCaretakerFactory = outboxCaretakerFactory;
    }

    public void init() {
        List<DataEventPushSource> pushSources = new LinkedList<>();
        // delegateChain must be set and non-empty, because the chain head is taken from its first
        // element below.
        for (DataEventProcessor processor : delegateChain) {
            //make sure the delegate chain does not contain anything that will cause ordering problems, there is a blacklist maintained internally
            if (INCOMPATIBLE_BEANS.contains(processor.getClass())) {
                LOGGER.error(String.format("Cannot use bean type %s in %s, it is not compatible with the ordering mechanism", processor.getClass().getName(), getClass().getName()));
                // Configuration errors end the whole process rather than throwing.
                System.exit(1);
            }

            //only accept processors that implement the listener push paradigm (i.e. have a setListener() method)
            if (processor instanceof DataEventPushSource) {
                pushSources.add((DataEventPushSource) processor);
            } else {
                LOGGER.error(String.format("Bean: %s does not implement the setListener() method and cannot be used in this wrapper!", processor.getClass().getName()));
                System.exit(1);
            }

            //if the bean is marked as capable of concurrent processing then we trust it will not disrupt data order, make sure the total disorder tolerance it has is noted
            if (processor instanceof ConcurrentDataEventProcessor) {
                // Tolerances add up across the chain. For example, two concurrent processors with
                // 2 and 3 give a total of 5.
                maximumExpectedDisorder += ((ConcurrentDataEventProcessor) processor).getMaximumDisorder();
            }
        }

        //now make sure the additional operations, already verified as push types (i.e. with setListener()'s) form a delegate chain by putting the Nth component as the
        //listener of the N-1 component, finally registering the toplevel listener to the last elememnt in the chain
        DataEventPushSource previousBean = null;
        // Links each processor to the next in list order. The last one feeds capturingListener, so
        // every output reaches the ordering outbox.
        for (DataEventPushSource pushSource : pushSources) {
            if (previousBean != null) {
                previousBean.setListener((DataEventProcessor) pushSource);
                LOGGER.info(String.format("Listener chain builder, set listener of %s to %s", previousBean, pushSource));
            }

            previousBean = pushSource;
        }
        if (previousBean != null) {
            previousBean.setListener(capturingListener);
        }

        //set the chain head for processing algorithm
        delegateChainHead = delegateChain.iterator().next();
        LOGGER.info("Chain successfully built! Number of listeners is: " + delegateChain.size());


        //launch queue caretaker
        final Thread outboxCaretakerThread = outboxCaretakerFactory.newThread(outboxCaretaker);
        LOGGER.info("Starting outbox caretaker thread: " + outboxCaretakerThread.getName());
        // The caretaker's first wait has no time limit, and a notify sent before it waits is lost.
        // Start-up therefore blocks until the thread reports WAITING, which means it is inside
        // wait() and has released its monitor.
        outboxCaretakerThread.start();
        //allow it to spin up and acquire the monitor
        while (!Thread.State.WAITING.equals(outboxCaretakerThread.getState())) {
            LOGGER.info("Sleeping 500ms to wait for thread to become ready");
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {}
        }
        LOGGER.info("Outbox caretaker thread successfully started!");
    }


    @Override
    public boolean process(DataEvent payload) throws Exception {
        //label the data event with the next sequence ID, this enables ordering to be re-enforced on output
        final DataEvent taggedEvent = attachAndIncrementOrderingTag(payload);
        // Returns the head's result. Ordered output reaches the listener later, on the caretaker
        // thread, not within this call.
        return delegateChainHead.process(taggedEvent);
    }

    private DataEvent attachAndIncrementOrderingTag(DataEvent event) {
        // The tag is written into the caller's event itself.
        event.setDataField(ORDERING_TAG_LABEL, nextNewEventOrderTag);
        nextNewEventOrderTag++;
        return event;
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setDelegateChain(List<DataEventProcessor> delegateChain) {
        this.delegateChain = delegateChain;
    }

    /**
     * Method invoked when a {@link DataEvent} is captured by the {@link #capturingListener}.
     * Inserts the captured event into the {@link #pendingDataEventsOutbox} and wakes the {@link #outboxCaretaker} thread.
     * Events without an ordering tag are dropped.
     */
    protected void processCapturedDataEvent(DataEvent payload) throws Exception {
        // A tag that is not an Integer throws ClassCastException here.
        Integer incomingTag = (Integer)payload.getDataField(ORDERING_TAG_LABEL);
        if (incomingTag != null) {
            pendingDataEventsOutbox.add(payload);

            // Example: expecting 10 with a disorder of 3, tag 14 exceeds 13, so the expected tag
            // jumps to 11 and 10 is given up as lost.
            synchronized (outboxCaretaker) {
                if (incomingTag - nextScheduledOutputTag > maximumExpectedDisorder) {
                    LOGGER.warn(String.format("Maximum expected disorder threshold (%s) reached! Waiting for event %s, but received %s for a disorder of %s places! Assuming event data has been lost. Updating next expected output tag to %s", maximumExpectedDisorder, nextScheduledOutputTag, incomingTag, incomingTag - nextScheduledOutputTag, incomingTag - maximumExpectedDisorder));
                    nextScheduledOutputTag = incomingTag - maximumExpectedDisorder;
                }
            }

            //wake the outbox processor
            outboxCaretaker.wake();
        } else {
            LOGGER.warn(String.format("Detected that the ordering tag (%s) has been stripped from incoming dataevent. We cannot ensure order and must drop it! Event: %s", ORDERING_TAG_LABEL, payload.toPrettyString()));
        }
    }

    private DataEvent stripOrderingInfo(DataEvent event) {
        // The tag is cleared so events leave the wrapper without the ordering field.
        event.setDataField(ORDERING_TAG_LABEL, null);
        return event;
    }

    /**
     * Installs an {@link DataEventProcessor} implementation at the very bottom of the delegate chain.
     * This captures any {@link DataEvent}'s being sent out by the delegate chain and ensures they are processed strictly according to the above ordering scheme.
     */
    private class CapturingListener implements DataEventProcessor {

        @Override
        public boolean process(DataEvent payload) throws Exception {
            processCapturedDataEvent(payload);
            // Always reports success, so the delegate chain never learns whether the final
            // listener accepted the event.
            return true;
        }

    }

    private String getCurrentQueueOrderAsString() {
        final StringBuilder builder = new StringBuilder();
        builder.append('[');

        // PriorityBlockingQueue iteration is not in priority order. This shows the queue contents,
        // not the output order, with a trailing comma, e.g. "[4,2,]".
        for (DataEvent event : pendingDataEventsOutbox) {
            builder.append(event.getDataField(ORDERING_TAG_LABEL)).append(',');
        }

        builder.append(']');
        return builder.toString();
    }

    public void setAutomaticQueueFlushTimeoutMillis(long automaticQueueFlushTimeoutMillis) {
        this.automaticQueueFlushTimeoutMillis = automaticQueueFlushTimeoutMillis;
    }

    /**
     * Contains the logic required for maintaining strict data ordering in the face of concurrent processing.
     * A single instance will operate within a dedicated thread executed from {@link #outboxCaretakerFactory} and is woken after an event reaches this part of the delegate chain.
     *
     * By default this caretaker will wait indefinitely for the arrival of events in the outbox, as soon as contents of the {@link #pendingDataEventsOutbox} is visible this timer will start and can be reset
     * via the wake() method.
     *
     * If the {@link #automaticQueueFlushTimeoutMillis} expires before the next sequence number arrives then the history of this event will be assumed to have been lost and thus will not be included in any
     * future output. This consists of advancing the {@link #nextScheduledOutputTag} value by the maximum expected disorder and then flushing any queued events whose tags
     * do not exceed the new {@link #nextScheduledOutputTag}.
     */
    private class OutboxCaretaker implements Runnable {

        private boolean eventsArrived = false;

        /**
         * The monitor is held for the thread's whole life and released only inside wait(), so
         * wake() blocks while a flush is running.
         */
        @Override
        public synchronized void run() {
            while (true) {
                performOutputMonitorPass();
            }
        }


        private void performOutputMonitorPass() {
            try {
                // The flag is reset before each wait so that it only reflects wakes that happen
                // during that wait.
                eventsArrived = false;
                // This wait has no time limit, so the timeout never runs while the outbox is
                // empty.
                wait();
            } catch (InterruptedException ignored) {}

            attemptFlush();
            // Keeps timing out and flushing for as long as anything is queued.
            while (!pendingDataEventsOutbox.isEmpty()) {
                try {
                    eventsArrived = false;
                    // Example: expecting 7 with a disorder of 4 and a 30000 ms timeout, 30 s with
                    // no wake sets the expected tag to 11, and queued tags up to 11 are released.
                    wait(automaticQueueFlushTimeoutMillis);

                    //if no events arrived during this timeout then make the assumption that the history of @link {@link #nextScheduledOutputTag} has been lost
                    //we restart the sequence effectively dropping the missing tag (and ones that may not have been triggered?)
                    if (!eventsArrived) {
                        LOGGER.warn(String.format("Timeout (%s ms) reached. Assuming that event no. %s has been lost (maxDisorder = %s)." +
                                "Current queue: %s. Updating next expected order tag to %s and forcing queue flush", automaticQueueFlushTimeoutMillis, nextScheduledOutputTag, maximumExpectedDisorder, getCurrentQueueOrderAsString(), nextScheduledOutputTag + maximumExpectedDisorder));
                        nextScheduledOutputTag = nextScheduledOutputTag + maximumExpectedDisorder;
                    }
                } catch (InterruptedException ignored) {

                }
                //flush any events with scheduled tags <= the new @link{#nextScheduledOutputTag}. Repeat until the next scheduled tag is in the future wrt the most recent queue item.
                attemptFlush();
            }
        }

        private void attemptFlush() {
            while (!pendingDataEventsOutbox.isEmpty()) {
                //check if the earliest queued dataevent is flushable by comparing its sequence id and the next accepted scheduled output tag
                Integer newestEventTag = (Integer)pendingDataEventsOutbox.peek().getDataField(ORDERING_TAG_LABEL);
                if (newestEventTag - nextScheduledOutputTag > 0) {
                    //it's not flushable no more can be either
                    break;
                }

                // Tags below the expected value, left over after a skip, are still sent but do not
                // advance it. For example, when expecting 5, tag 3 goes out and 5 stays expected.
                DataEvent nextEvent = stripOrderingInfo(pendingDataEventsOutbox.poll());
                try {
                    // A failing listener is only logged. The event is discarded and ordering
                    // continues as if it had been sent.
                    listener.process(nextEvent);
                } catch (Exception e) {
                    LOGGER.error("Problem when flushing pending event outbox: " + e.getMessage());
                }
                //only move to the next event tag if this one actually makes it (i.e. it has that tag)
                //otherwise we need to repeat the queue check, as it's possible the next person in the queue is FLUSHABLE
                if (newestEventTag == nextScheduledOutputTag) {
                    nextScheduledOutputTag++;
                }
            }
        }



        /**
         * Called from the capture path. Marks an arrival so that the current timed wait does not
         * count as a timeout.
         */
        private synchronized void wake() {
            eventsArrived = true;
            notifyAll();
        }
    }
}
