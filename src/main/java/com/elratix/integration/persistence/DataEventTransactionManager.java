package com.elratix.integration.persistence;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Remembers the events already handed on, so that a source replaying its input (a file renamed
 * back, a redelivered message) does not send them again. An event is known by its originator id
 * and, where present, its raw data. With a commit file the committed keys survive a restart, one
 * key per line; the start of day forgets them all.
 */
public class DataEventTransactionManager implements Serializable {

    private static final long serialVersionUID = 6403155385210935583L;

    private static final Logger LOGGER = LogManager.getLogger(DataEventTransactionManager.class);

    private final Set<String> committed = new HashSet<>();

    private String commitFile;

    public void setCommitFile(String commitFile) {
        this.commitFile = commitFile;
    }

    public synchronized void init() throws IOException {
        if (commitFile != null && new File(commitFile).exists()) {
            committed.addAll(Files.readAllLines(new File(commitFile).toPath(), StandardCharsets.UTF_8));
            LOGGER.info("Read " + committed.size() + " committed transactions from " + commitFile);
        }
    }

    /**
     * @return false when the event was committed before and must not be sent again
     */
    public synchronized boolean startTransaction(DataEvent event) {
        boolean isNew = !committed.contains(key(event));
        if (!isNew) {
            LOGGER.info("Skipping already committed transaction " + key(event));
        }
        return isNew;
    }

    public synchronized void commitTransaction(DataEvent event) {
        String key = key(event);
        if (committed.add(key) && commitFile != null) {
            try (Writer writer = new FileWriter(commitFile, StandardCharsets.UTF_8, true)) {
                writer.write(key + System.lineSeparator());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized void startOfDay() {
        committed.clear();
        if (commitFile != null) {
            new File(commitFile).delete();
        }
    }

    private static String key(DataEvent event) {
        Object rawData = event.getHeaderField(HeaderFields.ORIGINATOR_RAW_DATA);
        String id = String.valueOf(event.getHeaderField(HeaderFields.ORIGINATOR_ID));
        return rawData == null ? id : id + rawData.toString().replaceAll("[\\r\\n]", " ");
    }
}
