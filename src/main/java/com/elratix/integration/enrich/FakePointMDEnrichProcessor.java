/*
 * Stamps each event with a random LASTTRADEDPRICE between 0 and 100 and forwards it to the
 * listener. Separately, init reads the instrumentsymbol table from a MySQL database into an
 * in-memory map keyed by MIC and symbol. The connection settings come from the setters and must
 * all be set before init.
 */
package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FakePointMDEnrichProcessor implements DataEventProcessor, DataEventPushSource {

    private DataEventProcessor listener;

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    private static final Logger logger = LogManager.getLogger(FakePointMDEnrichProcessor.class);
    /**
     * Shared by every call to process.
     */
    private Random r = new Random();

    class InstrumentRecord{

        public final String mic;
        public final String umic;
        public final String symbol;
        public final String instrumentID;
        public final String isin;

        InstrumentRecord(String mic, String umic, String symbol, String instrumentID, String isin) {
            this.mic = mic;
            this.umic = umic;
            this.symbol = symbol;
            this.instrumentID = instrumentID;
            this.isin = isin;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append("InstrumentRecord");
            sb.append("{mic='").append(mic).append('\'');
            sb.append(", umic='").append(umic).append('\'');
            sb.append(", symbol='").append(symbol).append('\'');
            sb.append(", instrumentID='").append(instrumentID).append('\'');
            sb.append(", isin='").append(isin).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Key is the MIC and the symbol joined by "+", as built in init.
     */
    private Map<String,InstrumentRecord> instrumentBySymbol_Mic = new HashMap<String, InstrumentRecord>();

    private String userName;
    private String password;
    private String serverName;
    private String portNumber;
    private String dbName ;

    private Connection con;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDbName(String dbName){
        this.dbName = dbName;
    }
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public Connection getConnection() throws SQLException {
        Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", this.userName);
        connectionProps.put("password", this.password);



        // The URL names no database, so queries must qualify their tables with dbName.
        conn = DriverManager.getConnection("jdbc:mysql://" +
                        this.serverName + ":" + this.portNumber + "/" ,
                connectionProps);
        return conn;
    }

    public void init() throws SQLException {

        Statement stmt = null;
        try{

            con = getConnection();
            String query = "select * from " + dbName + ".instrumentsymbol";
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            boolean hasUmic = false;
            ResultSetMetaData rsm = rs.getMetaData();
            // Column names are compared case-insensitively, so tables without a umic column still
            // load, with umic left null.
            for (int col= 1; col <= rsm.getColumnCount(); col++){
                if ("umic".equalsIgnoreCase(rsm.getColumnName(col))){
                    hasUmic= true;
                }
            }

            while (rs.next()) {
                String mic = rs.getString("MIC");
                String umic = null;
                if (hasUmic){
                    umic = rs.getString("uMIC");
                }
                String symbol = rs.getString("Symbol");
                // getInt yields 0 for an SQL NULL, so a missing InstrumentID becomes "0".
                String instrumentID = String.valueOf(rs.getInt("InstrumentID"));
                String isin = rs.getString("ISIN");

                InstrumentRecord ir = new InstrumentRecord(mic,umic,symbol,instrumentID,isin);

                // For mic "X1" and symbol "ABC" the key is "X1+ABC". A later row with the same
                // pair replaces the earlier one.
                String key = mic+"+"+symbol;
                instrumentBySymbol_Mic.put(key,ir);
                logger.debug("Created instrument "+key+" : "+ir );
            }
        }  catch (SQLException e){
            // Load failures are logged, not thrown. The finally block still closes the statement
            // and connection and reports how many rows reached the map.
            logger.error("Caught exception processing DB load ", e);
            return;
        } finally {
            if (stmt != null) { stmt.close(); }
            if (con != null) { con.close(); }
            logger.info("Loaded "+instrumentBySymbol_Mic.size()+" instruments ");
        }
    }


    @Override
    public boolean process(DataEvent payload) throws Exception {


        // The field is written before forwarding, so the listener always sees a price. The result
        // is whatever the listener returns.
        payload.setDataField("LASTTRADEDPRICE",getNextRand());
        return listener.process(payload);
    }

    private String getNextRand() {
        // nextDouble lies in [0.0, 1.0), so the scaled value lies in [0, 100); for example, 0.5
        // gives "50.0".
        Double d = r.nextDouble();
        if (d > 0.0) return String.valueOf(d*100.0);
        return String.valueOf(-d*100.0);
    }

}
