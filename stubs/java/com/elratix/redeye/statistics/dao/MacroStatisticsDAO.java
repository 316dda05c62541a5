/*
 * Stand-in for the macro statistics DAO interface of the maker's other product
 * (com.elratix.redeye.statistics.dao), which is not available: the members the enricher calls.
 */
package com.elratix.redeye.statistics.dao;

import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatisticTypeSpecification;

import java.util.Collection;

public interface MacroStatisticsDAO {

    /** @return the stored statistic, or null when there is none */
    MacroStatistic getMacroStatistic(MacroStatistic.Identifier id);

    Collection<MacroStatisticTypeSpecification> getAllStatisticTypes();

    /** @return how many statistics were written */
    int updateAllMacroStatistics(Collection<MacroStatistic> statistics);
}
