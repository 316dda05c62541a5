package com.elratix.integration.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The header and data maps of a DataEvent: entries keep the order they were put in.
 */
public class OrderedMap extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = 4529153376414961271L;

    /**
     * The keys in insertion order.
     */
    public Object[] get_SCHEMA() {
        return keySet().toArray();
    }

    /**
     * The entries sorted by the text of their keys.
     */
    public String toAlphabeticalString() {
        Map<String, Object> sorted = new TreeMap<>();
        forEach((k, v) -> sorted.put(String.valueOf(k), v));
        return sorted.toString();
    }
}
