/*
 * Stand-in for the SQL macro statistics DAO of the maker's other product
 * (com.elratix.redeye.statistics.dao), which is not available: JDBC on the `macrostatistictype` and
 * `macrostatistic` tables (src/main/resources/sql/enrich.sql); values are upserted on their
 * (type, instrument group, account, market business day) key.
 */
package com.elratix.redeye.statistics.dao;

import com.elratix.redeye.statistics.MacroStatistic;
import com.elratix.redeye.statistics.MacroStatisticTypeSpecification;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

public class MacroStatisticsSQLDAO implements MacroStatisticsDAO, Serializable {

    private static final String SELECT_TYPES = "SELECT name, aggregation_level FROM macrostatistictype ORDER BY name";
    private static final String SELECT_VALUE = "SELECT value FROM macrostatistic"
            + " WHERE type = ? AND instrument_group_id = ? AND account = ? AND market_business_day = ?";
    private static final String UPSERT_VALUE = "INSERT INTO macrostatistic (type, instrument_group_id, account, market_business_day, value)"
            + " VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE value = VALUES(value)";

    private final DataSource dataSource;

    public MacroStatisticsSQLDAO(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public MacroStatistic getMacroStatistic(MacroStatistic.Identifier id) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_VALUE)) {
            statement.setString(1, id.getType());
            statement.setString(2, id.getInstrumentGroupId());
            statement.setString(3, id.getAccount());
            statement.setInt(4, id.getMarketBusinessDay());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? new MacroStatistic(id, rows.getDouble(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read macro statistic " + id, e);
        }
    }

    @Override
    public Collection<MacroStatisticTypeSpecification> getAllStatisticTypes() {
        List<MacroStatisticTypeSpecification> types = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_TYPES);
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                types.add(new MacroStatisticTypeSpecification(rows.getString(1), rows.getString(2)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read macro statistic types", e);
        }
        return types;
    }

    @Override
    public int updateAllMacroStatistics(Collection<MacroStatistic> statistics) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(UPSERT_VALUE)) {
            for (MacroStatistic statistic : statistics) {
                MacroStatistic.Identifier id = statistic.getId();
                statement.setString(1, id.getType());
                statement.setString(2, id.getInstrumentGroupId());
                statement.setString(3, id.getAccount());
                statement.setInt(4, id.getMarketBusinessDay());
                statement.setDouble(5, statistic.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
            return statistics.size();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write macro statistics", e);
        }
    }
}
