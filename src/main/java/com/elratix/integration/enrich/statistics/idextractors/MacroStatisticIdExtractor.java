/*
 * Contract for mapping a data event to the identifiers of the macro statistics it updates.
 */
package com.elratix.integration.enrich.statistics.idextractors;

import com.elratix.integration.data.DataEvent;
import com.elratix.redeye.statistics.MacroStatistic;

import java.util.Collection;

public interface MacroStatisticIdExtractor {
    Collection<MacroStatistic.Identifier> getAllIdentifiersForDataEvent(DataEvent dataEvent);
}
