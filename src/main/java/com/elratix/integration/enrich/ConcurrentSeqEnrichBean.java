/*
 * Runs each incoming event through one of up to maxConcurrentThreads pooled processor clones on a
 * worker pool, yet hands results onward strictly in arrival order. process stamps every event with
 * a rising sequence number and returns at once. Workers finish in any order and report through
 * passToListenerOrFailure, which releases an event only when its number is the next one expected
 * and parks the rest in a priority queue. Successful events go to the listener, and failed or
 * throwing ones go to the optional failure logger. init must run after the processor factory and
 * thread count are set and before the first event.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentSeqEnrichBean implements DataEventProcessor, DataEventPushSource {

    private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(ConcurrentSeqEnrichBean.class);

    private DataEventProcessor listener = null;
    private DataEventProcessor failurelogger = null;
    private ProcessorFactory processorFactory;
    private int maxConcurrentThreads = 10;
    /**
     * Last sequence number handed out, incremented once per event so the first event gets 1.
     */
    private AtomicInteger sequenceCounter = new AtomicInteger(0);
    /**
     * Next sequence number allowed out. It starts at 1 to match the first number sequenceCounter
     * issues and changes only under the lock in passToListenerOrFailure.
     */
    private volatile int outSequenceCount = 1;

    private ExecutorService executorService;

    public void init() {
        if (processorFactory == null) {
            throw new RuntimeException("Processor factory cannot be null!, failed initialising ConcurrentSeqEnrichBean!");
        }
        // The pool limit and the thread count are both read from maxConcurrentThreads here, so
        // changing it after init affects neither.
        processorPool = new GenericObjectPool<>(new PooledProcessorFactory());
        setMaxConcurrentThreads(maxConcurrentThreads);
        processorPool.setMaxActive(maxConcurrentThreads);
        executorService = Executors.newFixedThreadPool(maxConcurrentThreads);
    }

    @Override
    public boolean process(final DataEvent dataEvent) throws Exception {
        // Borrowing before submitting caps how many processors are in use at the pool's maxActive.
        // With the pool's default exhausted action, the caller of process waits here while all of
        // them are out.
        final DataEventProcessor dataEventProcessor = processorPool.borrowObject();
        // Numbers are taken on the calling thread in call order, which is the order the output
        // must follow.
        final int sequenceCount = sequenceCounter.incrementAndGet();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A true result, a false result and a thrown Exception each end in one pass
                    // call, so every number reaches the sequencer and later events are not held
                    // behind a missing one.
                    if (dataEventProcessor.process(dataEvent)) {
                        passToListener(sequenceCount, dataEvent);
                    } else {
                        passToFailureLogger(sequenceCount, dataEvent);
                    }
                } catch (Exception e) {
                    logger.error("Error while processing data event!" + e.getMessage());
                    try {
                        passToFailureLogger(sequenceCount, dataEvent);
                    } catch (Exception e1) {
                    }
                } finally {
                    try {
                        // Returned in finally so the processor goes back to the pool however
                        // processing ended.
                        processorPool.returnObject(dataEventProcessor);
                    } catch (Exception e2) {
                        logger.error("Error while returning processor to pool!" + e2.getMessage());
                    }
                }
            }
        });
        // Always true, because the real outcome is known only later on a worker thread and is
        // routed to the listener or the failure logger instead.
        return true;
    }

    /**
     * Parks a finished event with its number and outcome until all earlier numbers have been
     * passed on.
     */
    class DataEventSequenceHolder implements Comparable<DataEventSequenceHolder> {

        private final DataEvent dataEvent;
        private final int sequenceNumber;
        private final boolean isFailure;

        DataEventSequenceHolder(int sequenceNumber, DataEvent dataEvent, boolean isFailure) {
            this.sequenceNumber = sequenceNumber;
            this.dataEvent = dataEvent;
            this.isFailure = isFailure;
        }

        @Override
        public int compareTo(DataEventSequenceHolder o) {
            if (o != null) {
                if (o.sequenceNumber == sequenceNumber) {
                    return 0;
                } else if (o.sequenceNumber > sequenceNumber) {
                    return -1;
                }
            }
            return 1;
        }
    }

    private final PriorityQueue<DataEventSequenceHolder> dataEventSequenceHoldersQueue = new PriorityQueue<DataEventSequenceHolder>();
    private GenericObjectPool<DataEventProcessor> processorPool;

    private void passToListener(int sequenceCount, DataEvent dataEvent) throws Exception {
        passToListenerOrFailure(sequenceCount, dataEvent, false);
    }

    private void passToFailureLogger(int sequenceCount, DataEvent dataEvent) throws Exception {
        passToListenerOrFailure(sequenceCount, dataEvent, true);
    }


    private void passToListenerOrFailure(int sequenceCount, DataEvent dataEvent, boolean isFailure) {
        // The lock guards both the queue and outSequenceCount. Listener calls also run inside it,
        // so downstream sees one event at a time in sequence order.
        synchronized (this) {
            if (sequenceCount == outSequenceCount) {
                passDataEvent(dataEvent, isFailure);
                outSequenceCount++;
                //check the queue against outSequenceCount and pass through if x=outSequenceCount++
                while (dataEventSequenceHoldersQueue.size() != 0 && dataEventSequenceHoldersQueue.peek().sequenceNumber == outSequenceCount) {
                    DataEventSequenceHolder dataEventSequenceHolder = dataEventSequenceHoldersQueue.poll();
                    passDataEvent(dataEventSequenceHolder.dataEvent, dataEventSequenceHolder.isFailure);
                    outSequenceCount++;
                }
            } else {
                dataEventSequenceHoldersQueue.add(new DataEventSequenceHolder(sequenceCount, dataEvent, isFailure));
            }
        }
    }

    /**
     * Exceptions from the listener are logged and the event goes to the failure logger. Exceptions
     * from the failure logger are swallowed so the sequence still advances.
     * With no failure logger set, failed events are counted and dropped.
     */
    private void passDataEvent(DataEvent dataEvent, boolean isFailure) {

        // The listener must be set before the first event completes, since it is called here
        // without a null check.
        if (!isFailure) {
            try {
                listener.process(dataEvent);
            } catch (Exception e) {
                logger.error("Error while passing data event to listener!" + e.getMessage());
                passDataEvent(dataEvent, true);
            }
        } else {
            try {
                if (failurelogger != null) {
                    failurelogger.process(dataEvent);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void setListener(DataEventProcessor dataEventProcessor) {
        this.listener = dataEventProcessor;
    }

    public DataEventProcessor getFailurelogger() {
        return failurelogger;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public ProcessorFactory getProcessorFactory() {
        return processorFactory;
    }

    public void setProcessorFactory(ProcessorFactory processorFactory) {
        this.processorFactory = processorFactory;
    }

    public int getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int maxConcurrentThreads) {
        this.maxConcurrentThreads = maxConcurrentThreads;
    }

    /**
     * Each pooled processor is a fresh clone from the factory, so concurrent workers hold separate
     * processor instances.
     */
    class PooledProcessorFactory extends BasePoolableObjectFactory<DataEventProcessor> {
        @Override
        public DataEventProcessor makeObject() throws Exception {
            return processorFactory.createNewClone();
        }
    }
}
