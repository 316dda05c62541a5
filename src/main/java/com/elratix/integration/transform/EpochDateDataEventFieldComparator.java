package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;

import java.io.Serializable;
import java.util.Comparator;

public class EpochDateDataEventFieldComparator implements Comparator<DataEvent>, Serializable {

  final String comparisonField;

  public EpochDateDataEventFieldComparator(String comparisonField) {
    this.comparisonField = comparisonField;
  }

  @Override
  public int compare(DataEvent event1, DataEvent event2) {

    Long value1 = (Long) event1.getDataField(comparisonField);
    Long value2 = (Long) event2.getDataField(comparisonField);
    // if they're the same or both null return zero
    if (value1 == value2) {
      return 0;
    }
    // if the first is null put it first
    else if (value1 == null) {
      return -1;
    } else if (value2 == null) {
      return 1;
    } else {
      // otherwise compare in reverse order
      // this means the most recent events will come first
      return value2.compareTo(value1);
    }
  }

}
