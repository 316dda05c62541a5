/*
 * Holds one event as two insertion-ordered maps: a header keyed by HeaderFields and data keyed by
 * any object. The field accessors read and write those maps directly, and getHeader and getData
 * hand out the maps themselves, so changes made through them show in the event. toPrettyString
 * prints a header section and then a data section, one line per entry in insertion order.
 */
package com.elratix.integration.data;

import java.io.Serializable;
import java.util.Map;

/**
 * The unit handed along a chain: a header keyed by HeaderFields and the data fields keyed by name.
 */
public class DataEvent implements Serializable {

    private static final long serialVersionUID = -3027346107466385211L;

    private OrderedMap header = new OrderedMap();

    private OrderedMap data = new OrderedMap();

    public DataEvent() {
    }

    public Object getDataField(Object key) {
        return data.get(key);
    }

    public void setDataField(Object key, Object value) {
        data.put(key, value);
    }

    public Object getHeaderField(HeaderFields key) {
        return header.get(key);
    }

    public void setHeaderField(HeaderFields key, Object value) {
        header.put(key, value);
    }

    public OrderedMap getHeader() {
        return header;
    }

    public OrderedMap getData() {
        return data;
    }

    /**
     * Only the data map is replaced here; the header keeps its entries.
     */
    public void setData(OrderedMap data) {
        this.data = data;
    }

    public String toPrettyString() {
        StringBuilder sb = new StringBuilder("DataEvent").append(System.lineSeparator()).append("header:");
        appendFields(sb, header);
        sb.append(System.lineSeparator()).append("data:");
        appendFields(sb, data);
        return sb.toString();
    }

    private static void appendFields(StringBuilder sb, Map<Object, Object> fields) {
        // Each entry becomes a new line of a tab, the key, " = " and the value, so ORIGINATOR_ID
        // holding f.fix prints as a tab, then "ORIGINATOR_ID = f.fix"; JobRun.Dumped splits this
        // format back into maps.
        fields.forEach((k, v) -> sb.append(System.lineSeparator()).append('\t').append(k).append(" = ").append(v));
    }

    @Override
    public String toString() {
        return "DataEvent [header=" + header + ", data=" + data + "]";
    }
}
