/*
 * Turns queued DataEvents into text rows of quoted, tab-separated fields and serves them byte by
 * byte through read(). setFields decides which fields form each row and in what order, and must be
 * called before a non-empty queue is read. Events are taken from the head of the queue, and each
 * row is encoded only when the previous row's bytes are used up. When the queue is empty, read
 * returns -1. sortQueue reorders pending events by CLIENTORDERID, and clone copies the queue so
 * the copy drains it separately.
 */
package com.elratix.integration.transport;

import com.elratix.integration.data.DataEvent;

import java.io.InputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link java.io.InputStream} implementation that streams a collection of a
 * {@link DataEvent} converting it into an array of bytes. This class is not
 * thread safe.
 *
 */
public class DataEventInputStream extends InputStream implements Cloneable {

    private static final Logger logger = LogManager.getLogger(DataEventInputStream.class);

    private static final String FIELD_ENCLOSER = "\"";

    private static final String FIELD_TERMINATOR = "\t";

    private static final String LINE_TERMINATOR = "\n";

    /**
     * Six fraction digits, so times are written to the microsecond.
     */
    private static final DateTimeFormatter MYSQL_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * Reused for every row and emptied at the start of each one.
     */
    private StringBuilder statementString = new StringBuilder(1000);

    private List<DataEvent> listOfDataEvents = new LinkedList<>();

    /**
     * Bytes of the row being read; null means the next read must encode the next queued event.
     */
    private byte[] currentString;

    private int currentByteIndex = 0;

    private ArrayList<String> fields;

    public void setFields(ArrayList<String> fields) {
        this.fields = fields;
    }

    /**
     * Reads and returns one byte of the current string
     *
     * @return the int of the next byte to be read
     */
    @Override
    public int read() {
        if (currentString == null) {
            if (listOfDataEvents.size() == 0) {
                return -1;
            }
            currentString = generatePayloadInsertString(listOfDataEvents.remove(0));
            currentByteIndex = 0;
        }

        if (currentString.length == 0) {
            return -1;
        } else {
            // Masking keeps the result in 0..255, e.g. byte -1 is returned as 255 rather than -1,
            // which would mean end of stream.
            int d = currentString[currentByteIndex] & 0xFF;
            currentByteIndex++;
            // After the last byte of a row the next read moves on to the next event.
            if (currentByteIndex >= currentString.length) {
                currentString = null;
            }
            return d;
        }
    }

    /**
     * Adds a new DataEvent. When the queue gets empty, the
     * DataEventInputStream returns end of the stream (-1 int)
     */
    public void addDataEvent(DataEvent payload) {
        // Appended at the tail, so events added during reading are streamed after those already
        // queued.
        listOfDataEvents.add(payload);
    }

    private byte[] generatePayloadInsertString(DataEvent payload) {
        if (statementString.length() > 0) {
            statementString.delete(0, statementString.length());
        }
        // Trace for fields [A, MSGTYPE, N] where A is "x", EVENTTYPE is "EXEC" and N is an
        // Integer: the row is "x" quoted, tab, "8" quoted, tab, NULL, then a newline.
        for (int j = 0; j < fields.size(); j++) {
            Object dataField = payload.getDataField(fields.get(j));
            // MSGTYPE is replaced by a one-letter code derived from EVENTTYPE; a null or unmatched
            // EVENTTYPE leaves the MSGTYPE field's own value.
            if (fields.get(j).equals("MSGTYPE")) {
                String messageType = (String) payload.getDataField("EVENTTYPE");
                if (messageType != null) {
                    if (messageType.equals("ORDER")) {
                        dataField = "D";
                    } else if (messageType.equals("AMEND")) {
                        dataField = "G";
                    } else if (messageType.equals("CANCEL")) {
                        dataField = "F";
                    } else if (messageType.equals("EXEC")) {
                        dataField = "8";
                    } else if (messageType.equals("RFQ")) {
                        dataField = "R";
                    } else if (messageType.equals("QR")) {
                        dataField = "S";
                    }
                }
            }
            if (dataField instanceof String || dataField instanceof Character) {
                statementString.append(FIELD_ENCLOSER).append(dataField.toString()).append(FIELD_ENCLOSER);
            } else if (dataField instanceof ZonedDateTime) {
                statementString.append(FIELD_ENCLOSER).append(((ZonedDateTime) dataField).format(MYSQL_DATE_TIME_FORMATTER)).append(FIELD_ENCLOSER);
            } else {
                statementString.append("NULL");
            }
            if (j != fields.size() - 1) {
                statementString.append(FIELD_TERMINATOR);
            }
        }
        statementString.append(LINE_TERMINATOR);
        // getBytes() with no argument uses the platform default charset.
        return statementString.toString().getBytes();
    }

    public void clearDataEvents() {
        listOfDataEvents.clear();
    }

    /**
     * Sorts only events still queued; a row already being read is not affected.
     */
    public void sortQueue() {
        Collections.sort(listOfDataEvents, new DataEventComparator());
    }

    private static class DataEventComparator implements Comparator<DataEvent> {
        @Override
        public int compare(DataEvent o1, DataEvent o2) {
            // Compares the text forms, so "10" sorts before "9". Each event needs a non-null
            // CLIENTORDERID, or calling toString on it throws.
            return o1.getDataField("CLIENTORDERID")
                    .toString()
                    .compareTo(o2.getDataField("CLIENTORDERID").toString());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DataEventInputStream obj = (DataEventInputStream) super.clone();
            // A new list so the clone and the original remove events independently; the other
            // fields are shared as Object.clone copies them.
            List<DataEvent> list = new LinkedList<>(listOfDataEvents);
            obj.listOfDataEvents = list;
            return obj;
        } catch (Exception e) {
            logger.error("Failed to clone DataEventInputStream. listOfDataEvents:" + listOfDataEvents);
            throw e;
        }
    }
}
