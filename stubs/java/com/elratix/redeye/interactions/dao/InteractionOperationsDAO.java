/*
 * Stand-in for the interactions DAO of the maker's other product (com.elratix.redeye.interactions),
 * which is not available: reads a trader's interactions on an ISIN from the `interactions` table
 * (src/main/resources/sql/enrich.sql) over JDBC, those in the LOOK_BACK_DAYS before the given time.
 */
package com.elratix.redeye.interactions.dao;

import com.elratix.redeye.dto.InteractionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

public class InteractionOperationsDAO {

    static final int LOOK_BACK_DAYS = 30;

    private static final String SELECT_RECENT_INTERACTIONS = "SELECT score FROM interactions"
            + " WHERE trader_id = ? AND isin = ? AND interaction_time > ? AND interaction_time <= ? ORDER BY interaction_time";

    private final DataSource dataSource;

    public InteractionOperationsDAO(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<InteractionDTO> getRecentInteractionsForTraderSQL(String traderId, Date at, String isin) throws SQLException {
        List<InteractionDTO> interactions = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_RECENT_INTERACTIONS)) {
            statement.setString(1, traderId);
            statement.setString(2, isin);
            statement.setTimestamp(3, new Timestamp(at.getTime() - TimeUnit.DAYS.toMillis(LOOK_BACK_DAYS)));
            statement.setTimestamp(4, new Timestamp(at.getTime()));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    interactions.add(new InteractionDTO(rows.getDouble(1)));
                }
            }
        }
        return interactions;
    }
}
