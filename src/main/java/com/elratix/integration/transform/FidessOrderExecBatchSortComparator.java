/*
 * Orders data events by a list of data fields, checked in the given order, comparing their string
 * forms; the first field that differs decides.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FidessOrderExecBatchSortComparator implements Comparator<DataEvent>, Serializable {

  final List<String> comparisonFields;
  private boolean ignoreMissingComparisonFields = false;

  public void setIgnoreMissingComparisonFields(boolean ignoreMissingComparisonFields) {
    this.ignoreMissingComparisonFields = ignoreMissingComparisonFields;
  }

  public FidessOrderExecBatchSortComparator(List<String> comparisonFields) {
    this.comparisonFields = comparisonFields;
  }

  @Override
  public int compare(DataEvent event1, DataEvent event2) {
    for (String comparisonField : comparisonFields) {
      Object value1 = event1.getDataField(comparisonField);
      Object value2 = event2.getDataField(comparisonField);
      // The same reference on both sides, including both values missing, counts as no difference
      // for this field.
      if (value1 == value2) {
        continue;
      }
      // A missing value sorts before a present one unless missing fields are ignored.
      if (value1 == null && !ignoreMissingComparisonFields) {
        return -1;
      }
      if (value2 == null && !ignoreMissingComparisonFields) {
        return 1;
      }
      // missing fields are skipped when they are to be ignored
      if (value1 == null || value2 == null) {
        continue;
      }
      // Comparison is on text, so numbers order lexically: "10" against "9" gives a negative
      // result and 10 sorts first.
      int result = value1.toString().compareTo(value2.toString());
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
