/*
 * Buffers text lines under unique keys and writes them in insertion order to a new .DAT file in a
 * fixed directory, joined by a separator. Adding a line writes the file once the buffer reaches
 * the line limit, and checkShouldSaveFile lets a caller write whatever is pending at a given time.
 * Every method is synchronized on the instance, so the buffer and writer change under one lock.
 * Factory holds the directory and limit and creates one manager per file name.
 */
package com.elratix.integration.transport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DatWriteManager implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger(DatWriteManager.class);
    /**
     * The name is the upper-cased file name, an underscore and a millisecond time, e.g. "trades"
     * at time 1700 gives "TRADES_1700.DAT".
     */
    private static final String FILENAME_TEMPLATE = "%s_%s.DAT";
    /**
     * Written between lines and never after the last, so a file of 3 lines holds 2 separators.
     */
    private static final String NEWLINE = "~@^*^@~";
    private static final String CHARSET = "UTF-8";

    private final int maxLinesPerFile;
    private final String directoryPath;
    private final String fileName;
    /**
     * LinkedHashMap keeps insertion order, so lines appear in the file in the order they were
     * cached. The key is used only to reject duplicates.
     */
    private final Map<String, String> pendingWriteCache = new LinkedHashMap<>();

    /**
     * Set to null before each write attempt and closed after writing, so getWriter returns either
     * null or an already closed writer.
     */
    private PrintWriter writer;

    DatWriteManager(String directoryPath, int maxLinesPerFile, String fileName) {
        this.directoryPath = directoryPath;
        this.maxLinesPerFile = maxLinesPerFile;
        this.fileName = fileName.toUpperCase();
    }

    synchronized PrintWriter getWriter() {
        return writer;
    }

    /**
     * The first line stored under a key wins; later lines with that key are logged and dropped.
     * The check is >=, so with a limit of 3 the third distinct key writes the file, and with a
     * limit of 0 or 1 every new key does.
     */
    synchronized void writeToCache(String key, String line) {
        if (!pendingWriteCache.containsKey(key)) {
            pendingWriteCache.put(key, line);
            if (pendingWriteCache.size() >= maxLinesPerFile) {
                // The current wall-clock time in milliseconds becomes the file name suffix.
                long time = new Date().getTime();
                checkShouldSaveFile(time);
            }
        } else {
            LOGGER.warn("Attempted to write duplicate entry to the file. Key: " + key + "Line: " + line);
        }
    }

    /**
     * Returns the written file name, or null when the cache is empty or the file could not be
     * opened or written.
     */
    synchronized String checkShouldSaveFile(final long time) {
        if (pendingWriteCache.size() > 0) {
            return writeToFileAndClearCache(time);
        }
        return null;
    }

    private synchronized String writeToFileAndClearCache(long time) {
        // Write the file
        File file = new File(directoryPath, String.format(FILENAME_TEMPLATE, fileName, time));
        // On a name clash the time is raised by one until the name is free, e.g. TRADES_1700.DAT
        // exists, so TRADES_1701.DAT is tried.
        while (file.exists()) {
            time++;
            file = new File(directoryPath, String.format(FILENAME_TEMPLATE, fileName, time));
        }
        writer = null;
        try {
            writer = new PrintWriter(file, CHARSET);
            writer.flush();
        } catch (FileNotFoundException e) {
            LOGGER.error("Could not open file for writing. Cannot serialize DataEvents", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(String.format("Attempted to start a PrintWriter with bad encoding string %s", CHARSET), e);
        }

        if (writer != null) {
            // Trace for 3 lines: the counter starts at 2, a separator follows the first (2 to 1)
            // and second (1 to 0) lines, and the third sees 0 and gets none.
            int valueCounter = pendingWriteCache.values().size() - 1; //use a value counter to avoid writing the separator after the last value
            for (String line : pendingWriteCache.values()) {
                writer.write(line);
                if (valueCounter-- != 0) writer.write(NEWLINE);
            }

            writer.close();
            // PrintWriter keeps I/O errors internal rather than throwing them; checkError reports
            // them after close has flushed. The partial file is deleted and the cache kept.
            if (writer.checkError()) {
                LOGGER.error("Could not write file " + file.getName() + ". Cannot serialize DataEvents");
                file.delete();
                return null;
            }
            // The cache is cleared only after a successful write. If the open or write fails, the
            // lines stay for the next flush.
            pendingWriteCache.clear();
            return file.getName();
        }
        return null;
    }

    /**
     * Shares one directory and line limit across the managers it creates, each for its own file
     * name.
     */
    public static class Factory implements Serializable {

        final String directoryPath;
        private final int maxLinesPerFile;


        public Factory(String directoryPath, int maxLinesPerFile) {
            this.directoryPath = directoryPath;
            this.maxLinesPerFile = maxLinesPerFile;
        }


        DatWriteManager forFileNameStarted(String fileName) {
            return new DatWriteManager(directoryPath, maxLinesPerFile, fileName);
        }
    }
}
