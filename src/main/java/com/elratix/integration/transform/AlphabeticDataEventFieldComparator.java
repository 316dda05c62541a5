package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class provides an inexpensive comparator on any DataEvent for a specified field.
 * It provides alphabetical ordering of values based on whatever toString()
 * returns for the specified field. Null values sort first.
 *
 */
public class AlphabeticDataEventFieldComparator implements Comparator<DataEvent>,Serializable {


    /** Comparison field */
    final String comparisonField;

    /**
     ** Construct instance with specified field value during comparison.
     */
    public AlphabeticDataEventFieldComparator ( String comparisonField ) {

        this.comparisonField = comparisonField;
    }

    @Override
    public int compare(DataEvent event1, DataEvent event2) {

        Object value1 = event1.getDataField(comparisonField);
        Object value2 = event2.getDataField(comparisonField);

        // This catches both values being null, so the null checks below only see one null at a
        // time.
        if (value1 == value2) return 0;
        if (value1 == null) return -1;
        if (value2 == null) return 1;

        // String.compareTo orders by char code and is case-sensitive, so "B" sorts before "a".
        // Values with equal text compare 0 even when they are different objects.
        return value1.toString().compareTo( value2.toString() );
    }
}
