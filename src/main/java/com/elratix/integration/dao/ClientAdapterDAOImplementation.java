/*
 * Looks up order identifiers and trade prices in the `orders` and `executions` tables through a
 * supplied DataSource. Each method borrows its own connection and prepared statement in
 * try-with-resources, binds its arguments, reads at most one row and closes both before returning.
 * The two order lookups return the display ID they were given when no row matches or a
 * SQLException occurs, while the price lookup returns null in those cases.
 */
package com.elratix.integration.dao;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import javax.sql.DataSource;

/**
 * Data Access Implementation Class for the Client Adapter Interface
 */
public class ClientAdapterDAOImplementation implements ClientAdapterDAO, Serializable {

   /**
    * When several rows share a DisplayOrderID, only the one with the latest OrderTimestamp is
    * returned.
    */
   private static final String SELECT_ORDERID_STATEMENT = "SELECT `ClOrdID` FROM `orders` WHERE `DisplayOrderID` = ? ORDER BY `OrderTimestamp` DESC LIMIT 1";
   /**
    * Same as above but limited to rows with no OrigClOrdID, so amended orders are skipped in
    * favour of the first one in a chain.
    */
   private static final String SELECT_ROOTORDERID_STATEMENT = "SELECT `ClOrdID` FROM `orders` WHERE OrigClOrdID IS NULL AND `DisplayOrderID` = ? ORDER BY `OrderTimestamp` DESC LIMIT 1";
   /**
    * The descending sort with LIMIT 1 picks the newest trade at or before the bound time.
    */
   private static final String SELECT_PRICE_STATEMENT = "SELECT `TradePrice` FROM `executions` WHERE `Symbol` = ? AND `TradeTimestamp` <= ? ORDER BY `TradeTimestamp` DESC LIMIT 1";
   
    private final DataSource dataSource;
    
    public ClientAdapterDAOImplementation( final DataSource in_dataSource )
    {
        this.dataSource = in_dataSource;    
    }
    
    @Override
    public String getOrderIdFromDisplayId(String displayOrderId) {
        try (final Connection con = this.dataSource.getConnection()) {
            try (final PreparedStatement stmt = con.prepareStatement( SELECT_ORDERID_STATEMENT )) {
            
                stmt.setString( 1, displayOrderId );
            
                final ResultSet res = stmt.executeQuery();
                // The parameter doubles as the result, so with no matching row the caller gets its
                // own display ID back unchanged.
                if ( res.next() ) displayOrderId = res.getString("ClOrdID");
            
            }
            
        } catch (final SQLException e) {
            // The exception is printed, not rethrown, so the caller cannot tell a failure from a
            // missing row.
            e.printStackTrace();
        }
        return displayOrderId;
    }
    
    
    @Override
    public String getRootOrderIdFromDisplayId(String displayOrderId) {
        try (final Connection con = this.dataSource.getConnection()) {
            try (final PreparedStatement stmt = con.prepareStatement( SELECT_ROOTORDERID_STATEMENT )) {
            
                stmt.setString( 1, displayOrderId );
            
                final ResultSet res = stmt.executeQuery();
                if ( res.next() ) displayOrderId = res.getString("ClOrdID");
            
            }
            
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return displayOrderId;
    }
    
    
    @Override
    public String getLastPriceBySymbol(final String secId, final ZonedDateTime timestamp)
    {
        try (final Connection con = this.dataSource.getConnection()) {
            try (final PreparedStatement stmt = con.prepareStatement( SELECT_PRICE_STATEMENT )) {
            
                stmt.setString( 1, secId );
                // The zone is dropped: only the local wall-clock date-time of the given
                // ZonedDateTime is compared with TradeTimestamp.
                stmt.setObject( 2, timestamp.toLocalDateTime() );
            
                final ResultSet res = stmt.executeQuery();
                // TradePrice is read as text via getString.
                if ( res.next() ) return res.getString("TradePrice");
            
            }
            
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return null ;
    }
    
}
