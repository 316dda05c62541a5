/*
 * Watches one directory for data files and feeds every record they contain to a single listener.
 * After init checks its required settings, it starts a thread whose run method first handles files
 * already in the directory, oldest first, and then handles files reported by watch events.
 * consumeFile picks a decoder by matching the file name against the regex keys of the decoder map,
 * pulls DataEvents from it one at a time, and hands each to the listener. Files that finish
 * processing are remembered by name and renamed with the processed suffix, so they are not read
 * twice.
 */
package com.elratix.integration.file;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.persistence.DataEventTransactionManager;
import com.elratix.integration.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * The setters must be called before init, because init reads the collaborators once and then hands
 * this object to a new thread.
 */
public class WatcherFileInputStreamReader implements FileBasedSource, DataEventPushSource, Runnable {

    private static final Logger LOGGER = LogManager.getLogger(WatcherFileInputStreamReader.class);

    /** Default regex that should match all files */
    private String fileFilter = ".*";
    private String watchedDirectory;
    private DataEventProcessor listener;
    private Map<String, DataEventStreamPullSource> streamDecoderMap;

    private String processedSuffix = ".processed";
    private long pollPeriodMS = 10_000L;

    /**
     * Running count across all files. It is written only from the watcher thread.
     */
    private int totalTransactionProcessed = 0;

    /** Names of files that were already processed. */
    private Set<String> processedFileNames = new HashSet<>();


    /**
     * Fails fast with a RuntimeException when the decoder map, listener or directory is missing,
     * so the watcher thread never starts half-configured.
     */
    public void init() {
        if (streamDecoderMap == null) {
            LOGGER.fatal("No converter was configured for WatcherFileInputStreamReader - cannot continue");
            throw new RuntimeException(
                    "No converter was configured for WatcherFileInputStreamReader - cannot continue");
        }
        if (listener == null) {
            LOGGER.fatal("No listener was configured for WatcherFileInputStreamReader - cannot continue");
            throw new RuntimeException("No listener was configured for WatcherFileInputStreamReader - cannot continue");
        }
        if (watchedDirectory == null) {
            LOGGER.fatal("No watchedDirectory was configured for WatcherFileInputStreamReader - cannot continue");
            throw new RuntimeException(
                    "No watchedDirectory was configured for WatcherFileInputStreamReader - cannot continue");
        }

        LOGGER.info("Will watch directory '" + watchedDirectory + "' for new files matching regex " + fileFilter);

        LOGGER.info("Starting new WatcherFileInputStreamReader thread...");
        Thread t = new Thread(this, "WatcherFileInputStreamReader");
        t.start();

        LOGGER.info("WatcherFileInputStreamReader service init complete");
    }

    @Override
    public void run() {
        try {
            // The watch is registered before the existing files are listed, so a file that arrives
            // during the listing still produces an event; a file seen both ways is skipped the
            // second time by the processed-name set.
            Path watchedPath = Paths.get(watchedDirectory);
            try (WatchService watchService = watchedPath.getFileSystem().newWatchService()) {
            watchedPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);

            File[] files = watchedPath.toFile().listFiles();
            // listFiles returns null when the path is not a readable directory. In that case only
            // events are handled.
            if (files!=null) {
                // Read, first all files and sort them out by last modification date.
                // In such case we can ensure that older files will be processed first.
                Arrays.stream(files)
                        .sorted(Comparator.comparingLong(File::lastModified))
                        .forEach(this::consumeFile);
            }

            while (true) {
                // Waits at most pollPeriodMS for a signalled key. With the default of 10_000, an
                // idle loop wakes about every 10 seconds, finds a null key and simply polls again.
                WatchKey watchKey = watchService.poll(pollPeriodMS, TimeUnit.MILLISECONDS);
                if (watchKey != null) {
                    // A file written in place is still empty at its create event and is read at
                    // the modify event that follows; a file moved in is read at its create event.
                    watchKey.pollEvents().stream()
                            .filter(event -> event.kind() != StandardWatchEventKinds.ENTRY_CREATE
                                    || watchedPath.resolve(event.context().toString()).toFile().length() > 0)
                            .forEach(event -> consumeFile(watchedPath.resolve(event.context().toString()).toFile()));
                    // Without reset the key is not signalled again, and no later events from the
                    // directory would arrive.
                    watchKey.reset();
                }
            }
            }
        } catch (IOException | InterruptedException e) {
            // Either exception ends the loop and the thread, and the try-with-resources closes the
            // watch service. Nothing restarts watching.
            LOGGER.error("Got IO exception while watching directory: " + watchedDirectory, e);
        }
    }

    /**
     * Checks are applied in order: already-processed name, processed suffix, file filter,
     * existence. A file that fails any of them is logged and left untouched.
     */
    private void consumeFile(File file) {
        // Matching is by bare name for the life of the process, so a later file reusing a
        // processed name is ignored. This set also absorbs the modify events that follow a file's
        // first handling.
        if (processedFileNames.contains(file.getName())) {
            LOGGER.info("Already processed file with name: " + file.getName());
            return;
        }
        // Rejects the renamed output. For example, with suffix ".processed", "orders.json" becomes
        // "orders.json.processed", and the create event for that new name stops here.
        if (processedSuffix != null && !processedSuffix.isEmpty() && file.getName().endsWith(processedSuffix)) {
            LOGGER.info("File: " + file.getName() + " already carries the processed suffix: " + processedSuffix);
            return;
        }
        int totalTransactionInFile = 0;
        // String.matches needs the whole name to match. The filter ".*\\.json" accepts "a.json"
        // but not "a.json.tmp".
        if (!file.getName().matches(fileFilter)) {
            LOGGER.info("File: " + file.getName() + " is not matching filtering regex: " + fileFilter);
            return;
        }
        if (!file.exists()) {
            LOGGER.warn("File " + file.getName() + " generated a create event, but now cannot be found on "
                    + "disk. If the file arrived at during startup just after the monitor thread "
                    + "was started, but before the initial dequeue started, then this is a valid scenario, and the "
                    + "data will be processed normally. However this should happen only rarely, as for a local disk the "
                    + "window is likely to be only few millisconds (i.e. the time to stat the filesystem). Network file "
                    + "operations may take longer. If you see this message often, or at times other than startup, "
                    + "you should investigate further. Perhaps another instance of the process is picking up the files?"
                    + " Perhaps the file create process (ftp/scp/etc) is not behaving correctly. ");
            return;
        }

        LOGGER.info("Processing new file " + file.getName() + " as it matches the filter " + fileFilter);


        try (FileReader reader = new FileReader(file)) {
            // Lookup the appropriate stream handler
            DataEventStreamPullSource streamDecoder = null;
            // The first key whose regex matches the whole name wins. When several keys match, the
            // map's iteration order decides which decoder is used.
            for (String processorKey : streamDecoderMap.keySet()) {
                if (file.getName().matches(processorKey)) {
                    streamDecoder = streamDecoderMap.get(processorKey);

                    break;
                }
            }

            if (streamDecoder == null) {
                LOGGER.error("Could not find a matching entry for " + file.getName() + " in the stream decoder map "
                        + "so it will be ignored - if you wish to use a default, then place a catchall wildcard like .* "
                        + "at the bottom of the list.");
                    return;
            }

            // The decoder is shared by every file matched to its key, and it is rebound to this
            // reader here.
            streamDecoder.setDataSource(reader);

            DataEvent data = new DataEvent();

            while (streamDecoder.getNextData(data)) {
                addFileNameInformation(data, file.getName());

                // recompute transactionid
                String transactionId = Util.getTransactionId(data);
                // The transaction id is placed in the logging context so that the listener's log
                // lines carry it.
                ThreadContext.put("transaction.id", transactionId);

                // insert data into our output data area
                try {
                    listener.process(data);
                } finally {
                    // Clearing in finally keeps one event's context from leaking into the next
                    // event's logs, even when the listener throws. Such an exception skips the
                    // rest of the file, its rename and its entry in the processed-name set.
                    ThreadContext.clearAll();
                }

                totalTransactionInFile++;

                // create new data area
                data = new DataEvent();
                // Each fresh event starts with the file name as its originator id before the
                // decoder fills it.
                data.setHeaderField(HeaderFields.ORIGINATOR_ID, file.getName());

            }

            totalTransactionProcessed += totalTransactionInFile;
            LOGGER.info("Processed transactions in file: " + totalTransactionInFile);
            LOGGER.info("Processed transactions in total: " + totalTransactionProcessed);

            // rename the file with the processed extension, if one has been specified.
            LOGGER.info("The file will be now renamed to: " +file.getAbsoluteFile().getName()
                    + this.processedSuffix);
            // The name is recorded before the rename is tried, so a failed rename still prevents
            // reprocessing within this run.
            processedFileNames.add(file.getName());

            if (this.processedSuffix==null || this.processedSuffix.isEmpty()) {
                LOGGER.debug("Skipping file rename, since there is no suffix");
            } else {
                // The new name is the absolute path with the suffix appended, so the file stays in
                // the watched directory.
                if (!file.renameTo(new File(file.getAbsoluteFile() + this.processedSuffix))) {
                    LOGGER.warn(
                            "Failed to rename file: " + file + " to new name: " + file.getAbsoluteFile() + (this.processedSuffix));
                }
            }

            // The reader will be closed automatically

        } catch (Exception ex) {
            // Any exception from opening the file, decoding or the listener is logged here. The
            // file keeps its name and is not marked processed.
            LOGGER.error("Caught an exception processing input file " + file.getName(), ex);
        }
    }

    /** How many ms between polls of the input directory */
    public void setPollPeriodMS(long pollPeriodMS) {
        this.pollPeriodMS = pollPeriodMS;
    }

    /** Regular expression - only files matching this regex will be read */
    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
    }


    /** The suffix that will be added to a file once successfully processed */
    public void setProcessedSuffix(String processedSuffix) {
        this.processedSuffix = processedSuffix;
    }

    /** The directory name to watch */
    public void setWatchedDirectory(String watchedDirectory) {
        this.watchedDirectory = watchedDirectory;
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    /** A map of regex's and converter classes that those regexs decode entries for */
    public void setStreamDecoderMap(Map<String, DataEventStreamPullSource> streamDecoderMap) {
        this.streamDecoderMap = streamDecoderMap;
    }

    /**
     * Kept only so that old configurations still load. The value is ignored and a warning is
     * logged.
     */
    @Deprecated
    public void setTransactionManager(DataEventTransactionManager transactionManager) {
        LOGGER.warn("Unsupported property, please remove it from configuration");
    }

    /**
     * Ignored like the other deprecated properties; the per-name decoder map replaces a single
     * decoder.
     */
    @Deprecated
    public void setStreamDecoder(DataEventStreamPullSource streamDecoder) {
        LOGGER.warn("Unsupported property, please remove it from configuration");
    }

    /**
     * Accepted and ignored with a warning.
     */
    @Deprecated
    public void setUsesDownstreamBatchWindow(boolean usesDownstreamBatchWindow) {
        LOGGER.warn("Unsupported property, please remove it from configuration");
    }

    /**
     * Accepted and ignored with a warning.
     */
    @Deprecated
    public void setCommitRetryInterval(long commitRetryInterval) {
        LOGGER.warn("Unsupported property, please remove it from configuration");
    }

}
