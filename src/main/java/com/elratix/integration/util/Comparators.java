/*
 * Holds a shared comparator that orders timeline events by their event instant, read as epoch
 * milliseconds, earliest first.
 */
package com.elratix.integration.util;

import com.elratix.generated.TimelineEvent;
import com.elratix.util.InstantHelper;

import java.util.Comparator;

import org.apache.commons.lang.math.NumberUtils;

public class Comparators {

    public static Comparator<TimelineEvent> TimeLineEventComparator = new Comparator<TimelineEvent>() {
        @Override
        public int compare(TimelineEvent te1, TimelineEvent te2) {
            long timeOfEvent1 = InstantHelper.getMillis(te1.eventInstant);
            long timeOfEvent2 = InstantHelper.getMillis(te2.eventInstant);
            // NumberUtils.compare returns the sign directly, avoiding the overflow a subtraction
            // of two longs could produce.
            return NumberUtils.compare(timeOfEvent1, timeOfEvent2);
        }
    };

}
