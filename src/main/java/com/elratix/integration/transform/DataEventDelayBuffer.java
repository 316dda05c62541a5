/*
 * Holds incoming data events in a DelayQueue until the epoch-millisecond time in each event's
 * DELAYUNTIL field, then hands them one at a time to the listener on the single reader thread that
 * init starts. process is the producer side: it blocks while the queue is at its size limit,
 * stamps each event with a rising MESSAGECOUNTER so events due at the same time keep arrival
 * order, and schedules control events no earlier than the latest queued event with the same key.
 * Before forwarding, the reader can poll the benchmark service until static data for the event's
 * UMIC and business day is ready. With backup on, the queue is loaded from a Kryo file at
 * construction and the file deleted; StateSaver writes the queue back on JVM shutdown or on the
 * JMX shutdown command, and its isStopping flag refuses new events and ends the reader loop.
 */
package com.elratix.integration.transform;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.elratix.generated.BenchmarkService;
import com.elratix.generated.PostOpenDataResponse;
import com.elratix.integration.data.ControlEventType;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.util.JmxEventReceivers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.DelayQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class DataEventDelayBuffer
    implements Runnable, DataEventProcessor, DataEventPushSource, JmxEventReceivers {

  private static final Logger LOGGER = LogManager.getLogger(DataEventDelayBuffer.class);
  /**
   * Static, so one counter is shared by every instance in the JVM; its value becomes both the
   * MESSAGECOUNTER field and the tiebreak rank of the DelayedDataEvent.
   */
  private static Long messageCounter = 0L;
  /**
   * Keys of the form umic@businessDay; a key is added once its retry loop has ended, and events
   * with that key then skip the availability check.
   */
  private final Set<String> confirmedStaticDataAvailabilityStatus = new HashSet<>();
  private String queueBackupFileName;
  /**
   * Set by init; StateSaver interrupts it, so init has to run before any save.
   */
  private Thread readerThread;

  private boolean shouldBackupQueueContents = false;
  private DataEventProcessor failurelogger;
  private BenchmarkService.Iface benchmarkService;
  private DelayQueue<DelayedDataEvent> delayQueue;
  private String controlMessageKeyField;
  private DataEventProcessor listener;
  private boolean propagateControlMessages = true;
  private boolean requireStaticDataAvailabilityCheck = false;
  /**
   * With the default of 0 the retry loop never runs, so a key is marked confirmed without any call
   * to the benchmark service.
   */
  private Integer numberOfRetries = 0;
  private Long sleepTimeMillisBeforeRecheckStaticDataAvailability = 5000L;
  private int maxDelayQueueSize = 100000;
  private long sleepTimeMillisBeforeCheckingDelayQueueSize = 5000L;
  private String shutdownCommandString = "shutdown";
  /**
   * Volatile because producer threads, the reader thread and the shutdown hook thread all read or
   * write these flags.
   */
  private volatile boolean isStopping = false;
  private volatile boolean backedUp = false;

  /**
   * In-memory queue only: no backup file is read and no shutdown hook is registered.
   */
  public DataEventDelayBuffer() {
    this(null, false);
  }

  /**
   * Backup on; a blank or null path falls back to the user's home directory.
   */
  public DataEventDelayBuffer(String savePath) {
    this(savePath, true);
  }

  public DataEventDelayBuffer(String savePath, boolean backupContents) {
    shouldBackupQueueContents = backupContents;
    if (shouldBackupQueueContents) {
      if (savePath == null || savePath.trim().equals("")) {
        // default to the user's home, not a directory that other users can write to
        savePath = System.getProperty("user.home");
      }
      // For example, savePath "/data" gives "/data/delaybuffer.storage".
      queueBackupFileName = savePath + "/delaybuffer.storage";
      // try to read in old state (otherwise create a new object)
      try (InputStream fis = new FileInputStream(queueBackupFileName)) {
        Input input = new Input(fis);
        Kryo kryo = new Kryo();
        // A file holding some other type fails this cast and is caught below as
        // ClassCastException.
        delayQueue = (DelayQueue) kryo.readClassAndObject(input);
      } catch (FileNotFoundException ex) {
        // A missing file leaves delayQueue null, so a fresh queue is made below.
        LOGGER.warn("Error reading backup file " + queueBackupFileName);
      } catch (ClassCastException | KryoException ex) {
        LOGGER.error(
            "Error reconstructing delay queue from backup file " + queueBackupFileName, ex);
      } catch (IOException e) {
        LOGGER.error(e.getMessage());
      }

      // Make a queue if it doesn't exist
      if (delayQueue == null) {
        delayQueue = new DelayQueue<DelayedDataEvent>();
      }

      LOGGER.info(
          "The size of delay queue at start up is " + delayQueue.size());

      if (LOGGER.isDebugEnabled()) {
        for (DelayedDataEvent item : delayQueue) {
          LOGGER.debug("Delayed data event: " + item);
        }
      }
      LOGGER.info("Trying to deleting previous buffer file: " + queueBackupFileName);
      // Deleting the file after loading stops a later start from reloading the same events unless
      // StateSaver writes a new file.
      boolean delete = new File(queueBackupFileName).delete();
      LOGGER.info(
          "Delete of previous buffer file was " + (delete ? "successful" : "unsuccessful"));
      LOGGER.info(
          "Setting up shutdown hook for persisting delay queue contents and reading existing data into current queue.");
      // The hook runs StateSaver on its own thread as the JVM shuts down.
      Runtime.getRuntime().addShutdownHook(new StateSaver());
    } else {
      delayQueue = new DelayQueue<DelayedDataEvent>();
    }
  }

  /**
   * Events queued before this call only wait in the queue, since nothing takes from it until this
   * thread runs.
   */
  public void init() {
    readerThread = new Thread(this, "DelayQueue");
    readerThread.start();
  }

  @Override
  public void handleJmxEvent(String message) {
    // StateSaver runs on the calling thread here, not as a new thread; any other message, or
    // backup being off, is only logged.
    if (shouldBackupQueueContents && message.equals(shutdownCommandString)) {
      LOGGER.info("Shutdown command received, backing up the data and shutting down the system.");
      new StateSaver().run();
    } else {
      LOGGER.warn("Unknown command received or  backupQueueContents was: "
          + shouldBackupQueueContents);
    }
  }

  /**
   * Submit the data event for processing queue. If this is an event type CONTROL MESSAGE a
   * START_OF_DAY & END_OF_DAY the object will finish any tasks it is working on before progessing.
   */
  @Override
  public boolean process(DataEvent payload) throws Exception {
    // Once stopping, events go to failurelogger instead of the queue, and false tells the caller
    // the event was not accepted.
    if (isStopping) {
      LOGGER.error("Could not process data event because shutdown has been initialized.");
      failurelogger.process(payload);
      return false;
    }

    // The EVENTCATEGORY header must name an EventType constant, or valueOf throws
    // IllegalArgumentException to the caller.
    EventType thisEvent = EventType
        .valueOf(payload.getHeaderField(HeaderFields.EVENTCATEGORY).toString());
    // Epoch milliseconds; 0 makes the event due at once.
    Long thisDelayUntil = (Long) payload.getDataField("DELAYUNTIL");

    if (thisDelayUntil == null) {
      LOGGER.warn("No DELAYUNTIL value in message, scheduling for immediate processing");
      thisDelayUntil = 0L;
    }

    // Back-pressure: the calling thread sleeps and rechecks until the reader drains the queue
    // below the limit, e.g. with the defaults a full queue of 100000 is rechecked every 5000 ms;
    // the stop check keeps a caller from waiting through shutdown.
    while (delayQueue.size() >= maxDelayQueueSize) {
      if (isStopping) {
        LOGGER.error("Could not process data event because shutdown has been initialized.");
        failurelogger.process(payload);
        return false;
      }
      LOGGER.info("Delay Queue size limit reached! " + delayQueue.size()
          + ", Sleeping milliseconds: " + sleepTimeMillisBeforeCheckingDelayQueueSize);
      try {
        Thread.sleep(sleepTimeMillisBeforeCheckingDelayQueueSize);
      } catch (InterruptedException e) {
        LOGGER.error("Interrupted while waiting for queue to empty!");
        // Restores the interrupt flag so the caller can still see the interruption.
        Thread.currentThread().interrupt();
        failurelogger.process(payload);
        return false;
      }
    }


    switch (thisEvent) {
      case CONTROL_EVENT:
        ControlEventType ce =
            ControlEventType.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
        // Size is read before this control event is added, so it counts only earlier events.
        int delayQueueSize = delayQueue.size();

        // These cases only log; a control event of any other type throws before it is queued.
        switch (ce) {
          case NOT_A_BUSINESS_DAY:
            break;
          case START_OF_DAY:
            if (delayQueueSize > 0) {
              LOGGER.error(this.getClass()
                  + " got a START OF DAY message - when the previous days messages have still not been processed. There are "
                  + delayQueueSize + " events still remaining to be processed");
            }
            break;
          case END_OF_DAY:
            if (delayQueueSize > 0) {
              LOGGER.info(this.getClass()
                  + " got a END OF DAY message - when the previous days messages have still not been processed. There are "
                  + delayQueueSize + " events still remaining to be processed END_OF_DAY will wait");
            }
            break;
          default:
            throw new IllegalArgumentException("Cannot process a control event of type " + ce);
        }

        // With propagation off, the control event is not queued and process still returns true.
        if (this.propagateControlMessages) {
          // Replaces DELAYUNTIL with the latest due time of queued events sharing this key, or now
          // if later: with events for key X due at now+3000 and now+8000, the control event is due
          // at now+8000, and its larger counter sorts it after the one due at that same time.
          thisDelayUntil =
              this.getHighestDelayForItemWithCode((String) payload.getDataField(controlMessageKeyField));
          LOGGER.info(
              "Control event " + ce + "  being added to the delay queue and will be  due by "
                  + thisDelayUntil + "  millis or  " + debugTime(thisDelayUntil));
          messageCounter++;
          payload.setDataField("MESSAGECOUNTER", messageCounter);
          delayQueue.add(new DelayedDataEvent(payload, thisDelayUntil, messageCounter));
        }
        break;
      case DATA_EVENT:
        // Make certain items are read in the same order as arrived
        messageCounter++;
        payload.setDataField("MESSAGECOUNTER", messageCounter);
        // Data events keep their own DELAYUNTIL; unlike control events they are not aligned to
        // other queued events.
        delayQueue.add(new DelayedDataEvent(payload, thisDelayUntil, messageCounter));
        if (LOGGER.isDebugEnabled()) {
          LOGGER
              .debug("Adding " + payload.getHeaderField(HeaderFields.ORIGINATOR_ID)
                  + " data event to queue due at " + thisDelayUntil + " ("
                  + debugTime(thisDelayUntil) + ")");
        }
        break;
      default:
        throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
    }

    return true;
  }

  /**
   * A null key becomes "*", which matches every queued event; starting from the current time makes
   * the result never earlier than now.
   */
  private Long getHighestDelayForItemWithCode(String controlMessageKey) {
    String market = "*";
    if (controlMessageKey != null) {
      market = controlMessageKey;
    }
    Long maxDelay = System.currentTimeMillis();
    for (Object eventAlreadyInQueue : delayQueue) {
      DelayedDataEvent de = (DelayedDataEvent) eventAlreadyInQueue;
      // Events without the key field give null here, which never equals a key other than "*".
      String marketForDelayedEvent = (String) de.dataEvent.getDataField(controlMessageKeyField);
      if ("*".equals(market) || market.equals(marketForDelayedEvent)) {
        if (de.delay > maxDelay) {
          maxDelay = de.delay;
        }
      }
    }
    return maxDelay;
  }

  public void setFailurelogger(DataEventProcessor failurelogger) {
    this.failurelogger = failurelogger;
  }

  @Override
  public void run() {
    DelayedDataEvent de = null;
    while (!isStopping) {
      try {
        de = null;
        LOGGER.debug(
            "the thread that takes items currently has " + delayQueue.size() + " items in the queue.");
        de = delayQueue.take();
        this.sendDataEventToListener(de);
      } catch (InterruptedException e) {
        // An interrupt during take leaves de null, so nothing is logged; an interrupt during the
        // availability sleep sends the taken event to failurelogger. The loop then ends only if
        // isStopping is set, as StateSaver does before interrupting.
        LOGGER.warn("Interrupted delay queue reader thread - returning");
        if (de != null) {
          de.dataEvent.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Delay Queue caught exception on process " + e);
          try {
            failurelogger.process(de.dataEvent);
          } catch (Exception e1) {
            LOGGER.error("Unable to log failure on event " + de.dataEvent);
          }
        }
      } catch (Exception e) {
        // The event has already left the queue, so failurelogger is its only record; the loop
        // carries on with the next event.
        if (null != de) {
          de.dataEvent.setHeaderField(HeaderFields.LAST_EXCEPTION,
              "Delay Queue caught exception on process " + e);
          try {
            failurelogger.process(de.dataEvent);
          } catch (Exception e1) {
            LOGGER.error("Unable to log failure on event " + de.dataEvent);
          }
        }
      }
    }
  }

  /**
   * Also called by run for each taken event; any exception from the listener or the sleep goes
   * back to run's handlers.
   */
  public void sendDataEventToListener(DelayedDataEvent de) throws Exception {
    LOGGER.debug(
        "Event " + de.dataEvent.getHeaderField(HeaderFields.ORIGINATOR_ID)
            + " being processed at or after due time " + de.delay + " ("
            + debugTime(de.delay) + ")");

    String umic = (String) de.dataEvent.getDataField("UMIC");
    String businessDay = (String) de.dataEvent.getDataField("MARKETBUSINESSDAY");

    // if we have not yet confirmed data availability for this umic+businessday AND we're
    // configured to check
    if (requireStaticDataAvailabilityCheck && umic != null && businessDay != null
        && !this.confirmedStaticDataAvailabilityStatus.contains(umic + "@" + businessDay)) {
      for (int i = 0; i < numberOfRetries; i++) {

        // If we are shutting down stop waiting.
        if (isStopping) {
          // Breaking here still marks the key confirmed and still sends the event to the listener.
          break;
        }

        if (checkStaticDataAvailabilityFromDB(umic, businessDay)) {
          // we know data is available so we won't query again
          // FIXME Should we check if data invalidation is available?
          break;
        }

        LOGGER.debug(" Event " + de.dataEvent.getHeaderField(HeaderFields.ORIGINATOR_ID)
            + " is waiting because umic " + umic
            + " has not completed daily static process for "
            + businessDay);

        Thread.sleep(sleepTimeMillisBeforeRecheckStaticDataAvailability);
      }
      // FIXME What to do if data still not available? Currently it will run anyway
      // (after number of retries)

      this.confirmedStaticDataAvailabilityStatus.add(umic + "@" + businessDay);
    }

    LOGGER.debug("delay buffer sending to listener ");
    // The listener must be set before events become due.
    listener.process(de.dataEvent);
  }

  /**
   * The business day has to be a numeric string; a service error or a non-number counts as not
   * available, as does any status other than OK or TRY_LATER.
   */
  private boolean checkStaticDataAvailabilityFromDB(String umic, String businessDay) {
    LOGGER.info(
        "Checking static data for UMIC: " + umic + " and business day: " + businessDay);
    PostOpenDataResponse dataDownloadComplete;
    try {
      dataDownloadComplete =
          benchmarkService.isBenchmarkDataDownloadComplete(Integer.parseInt(businessDay),
              null, null, umic, null);
    } catch (TException e) {
      LOGGER.error("Encountered error calling Benchmark Data Service to check availability for "
          + umic);
      return false;
    } catch (NumberFormatException e) {
      LOGGER.error("Business day is malformed, not a number:" + businessDay);
      return false;
    }

    switch (dataDownloadComplete.getStatus()) {
      case OK:
        LOGGER.info(
            "static data for umic  " + umic + " for business day " + businessDay
                + " was already calculated.");
        return true;
      case TRY_LATER:
        LOGGER.warn("execution will wait as static data is not yet downloaded / calculated for umic"
            + umic + " for business day  " + businessDay);
        return false;
      default:
        LOGGER.error("Got an error while checking data download status for umic: "
            + dataDownloadComplete.getStatusMessage());
        return false;
    }
  }

  // sample date format: 2007-12-31T01:30:00.000 EST
  static private String debugTime(long inputTime) {
    // Uses the JVM default time zone; a new formatter per call avoids sharing a SimpleDateFormat,
    // which is not thread-safe, between producer and reader threads.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS z").format(new Date(inputTime));
  }

  /**
   * Takes effect at the next size check in process.
   */
  public void setMaxDelayQueueSize(int maxDelayQueueSize) {
    this.maxDelayQueueSize = maxDelayQueueSize;
  }

  public void setSleepTimeMillisBeforeCheckingDelayQueueSize(long timer) {
    this.sleepTimeMillisBeforeCheckingDelayQueueSize = timer;
  }

  public void setBenchmarkService(BenchmarkService.Iface benchmarkService) {
    this.benchmarkService = benchmarkService;
  }

  public void setPropagateControlMessages(boolean propogate) {
    this.propagateControlMessages = propogate;
  }

  public void setShutdownCommandString(String shutdownCommand) {
    this.shutdownCommandString = shutdownCommand;
  }

  /**
   * Only changes whether StateSaver and handleJmxEvent save; loading the file and registering the
   * hook happen only in the constructor.
   */
  public void setShouldBackupQueueContents(boolean backupQueueContents) {
    this.shouldBackupQueueContents = backupQueueContents;
  }

  public void setRequireStaticDataAvailabilityCheck(
      boolean requireStaticDataAvailabilityCheck) {
    this.requireStaticDataAvailabilityCheck = requireStaticDataAvailabilityCheck;
  }

  public void setNumberOfRetries(Integer numberOfRetries) {
    this.numberOfRetries = numberOfRetries;
  }

  public void setSleepTimeMillisBeforeRecheckStaticDataAvailability(
      Long sleepTimeMillisBeforeRecheckStaticDataAvailability) {
    this.sleepTimeMillisBeforeRecheckStaticDataAvailability =
        sleepTimeMillisBeforeRecheckStaticDataAvailability;
  }

  /**
   * Name of the data field whose value groups control events with the data events they must
   * follow.
   */
  public void setControlMessageKeyField(String controlMessageKeyFeild) {
    this.controlMessageKeyField = controlMessageKeyFeild;
  }

  @Override
  public void setListener(DataEventProcessor listener) {
    this.listener = listener;
  }

  /**
   * Runs either as the shutdown hook thread or directly through run() from handleJmxEvent; the
   * lock on StateSaver.class and the backedUp flag make a second run return without writing again.
   */
  private class StateSaver extends Thread {

    @Override
    public void run() {
      synchronized (StateSaver.class) {
        // Stop accepting processing data.
        isStopping = true;

        // Stop reading data.
        readerThread.interrupt();

        // With backup off, stopping still takes effect but nothing is written.
        if (!shouldBackupQueueContents) {
          return;
        } else {
          if (backedUp) {
            return;
          }
          // Written with its class so the constructor's readClassAndObject can rebuild the same
          // queue type.
          Kryo kryo = new Kryo();
          LOGGER.info("Storing " + delayQueue.size()
              + " delayed data events in " + queueBackupFileName);

          if (LOGGER.isDebugEnabled()) {
            for (DelayedDataEvent item : delayQueue) {
              LOGGER.debug("Delayed data event: " + item);
            }
          }

          try (OutputStream fos = new FileOutputStream(queueBackupFileName)) {
            Output output = new Output(fos);
            kryo.writeClassAndObject(output, delayQueue);
            // Closing the Kryo Output flushes its buffer into the file stream before
            // try-with-resources closes that stream.
            output.close();
          } catch (IOException e) {
            LOGGER
                .error("Error writing backup file " + queueBackupFileName, e);
            // backedUp stays false on failure, so a later run, such as the hook after a JMX
            // command, tries the write again.
            return;
          }
          LOGGER.info("Backup file " + queueBackupFileName + " written successfully");
          backedUp = true;
        }
      }
    }
  }
}
