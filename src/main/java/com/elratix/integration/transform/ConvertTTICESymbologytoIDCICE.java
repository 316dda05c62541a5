package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.HeaderFields;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ** This class is used to convert TT client symbology to IDC ICE symbology.
 ** TT fields specified in the DataEvent are as below: ClientSymbol, SecurityType, PutOrCall
 ** (optional), StrikePrice(optional), MaturityMonthYear.
 ** TT records fall into two asset classes: future or option, based on the "SecurityType" field.
 ** For any TT client symbol and asset combination specified, a search in the csv file will bring back
 ** the corresponding IDC root symbol, exchange name and symbol creation method name that will be used to create the IDC symbol.
 ** The method code is a user called functional method to create the IDC symbol using the pieces found in the csv file.
 **
 ** TT symbols for both asset classes are loaded from a comma delimited file that has the format below:
 ** TT symbol,exchange name,asset class(FUT or OPT),IDC root symbol,symbol creation method to use...
 **
 */
public class ConvertTTICESymbologytoIDCICE  implements DataEventProcessor {

    private static final String CSV_DELIMITER = ",";
    private static final String ENCODE_COMMA = "&comma;";

    Logger logger = LogManager.getLogger(ConvertTTICESymbologytoIDCICE.class);

    /**Default month-year date format.**/
    public static final String DEFAULT_MATURITY_MONTH_YEAR_FORMAT ="yyyyMM";

    /**
     * This is set only at the end of a full init(), and process() throws until then.
     */
    private boolean initted = false;

    /**
     * Key is in form: TTAssetClassCode$$TTClientSymbolCode(FUT$$CL).
     * Value is unmodifiable. Loaded from the csv file.
     * **/
    private final HashMap<String, TTSymbolRecord> ttSymbolMap =new HashMap<String, TTSymbolRecord>();

    /**
     * Key: TTAssetClassCode$$TTFunctionalMethod(FUT$$METHOD_1). Value: IDCSymbolFactory that creates IDC symbols.
     * **/
    private final HashMap<String, IDCSymbolFactory> ttSymbolFactoryMap =new HashMap<String, IDCSymbolFactory>();

    /**
     * Handler for failure
     */
    private DataEventProcessor failurelogger;

    /**
     * Handler for success
     */
    private DataEventProcessor listener;

    private String clientSymbolField;

    /**
     * TT symbol asset class field. This is an input field value from the client.
     * it is FUT (future) or OPT (option).
     * This input field is default to SecurityType.
     */
    private String clientFutOrOptField =DataFields.SECURITYTYPE.name();

    /**
     * TT symbol put or call.
     * This input field is default to PUTORCALL.
     */
    private String clientPutOrCallField ="PUTORCALL";

    /**
     * TT symbol strike price.
     * This input field is default to STRIKEPRICE.
     */
    private String clientStrikePriceField ="STRIKEPRICE";

    /**
     * The generated IDC symbol output field name.
     * **/
    private String idcSymbolOutputField =DataFields.SYMBOL.name();

    /**
     * Maturity month/year field name. This is an input field.
     * Default is MATURITYMONTHYEAR. maturityMonthYearFormat is used to parse the date.
     *
     */
    private String maturityMonthYearField =DataFields.MATURITYMONTHYEAR.name();

    /**
     * Maturity month/year format used for date parsing. Default is "yyyyMM".
     */
    private String maturityMonthYearFormat =DEFAULT_MATURITY_MONTH_YEAR_FORMAT;

    /**
     * Name of CSV file with TT client symbology.
     * **/
    private String ttSymbolMapCSVFileName;

    /**
     * set to true whenever you need to enrich the payload to indicate reason for failure.
     */
    private boolean requireEnrichment =true;

    /**
     * This format and the calendar below are shared across calls. process() is synchronized, so
     * only one call at a time uses them.
     */
    private SimpleDateFormat maturityMonthYearDateFormat;

    private Calendar calendar;

    @Override
    public synchronized boolean process(DataEvent payload) throws Exception {
        if (!initted) {
            throw new Exception("TT ICE symbology bean is not initialized!");
        }
        try {
            final String clientSymbol = (String) payload.getDataField(clientSymbolField);
            final String assetCode = (String) payload.getData().get(clientFutOrOptField);

            final String putOrCall = (String) payload.getData().get(clientPutOrCallField);

            final String strikePriceStr = (String) payload.getData().get(clientStrikePriceField);

            // isPut stays true when putOrCall is null or is neither PUT nor CALL. Futures pass
            // this value too.
            boolean isPut =true;
            try {
                if ("PUT".equalsIgnoreCase(putOrCall)) {
                    isPut =true;
                } else if ("CALL".equalsIgnoreCase(putOrCall)) {
                    isPut =false;
                }
            } catch (Exception ee) {
                //do nothing, use default which is isPut = true
            }
            // The strike stays 0 when the field is missing or not a number.
            // Double.parseDouble(null) throws, and that is caught here.
            double strikePrice = 0;

            try {
                strikePrice =Double.parseDouble(strikePriceStr);
            } catch (Exception e) {
                // do nothing, using default which is 0.
            }
            final String maturityMonthYear = (String) payload.getDataField(maturityMonthYearField);

            if (logger.isDebugEnabled()) {
                logger.debug("Client symbol: "+clientSymbol+", assetCode: "+assetCode+", put or call: "+
                        putOrCall+", Strike price: "+strikePriceStr+", maturity month year: "+maturityMonthYear);
            }
            Date maturityDate = null;

            try {
                // A null or unparseable value goes to the failure handler instead of throwing.
                maturityDate = maturityMonthYearDateFormat.parse(maturityMonthYear);
            } catch (Exception ex) {
                String errorMessage = "Error parsing maturity month/year!";
                logger.error(errorMessage);

                return submitToFailureLogger(payload, errorMessage);

            }

            calendar.setTime(maturityDate);
            final int maturityYear = calendar.get(Calendar.YEAR);

            // Calendar.MONTH is zero-based (January is 0, December is 11), and it is passed to the
            // factory unchanged.
            final int maturityMonth = calendar.get(Calendar.MONTH);

            // Asset class is matched case-insensitively here. The map keys keep the case of
            // assetCode, though, so a lookup only finds rows and factories stored with the same
            // case.
            if ("FUT".equalsIgnoreCase(assetCode) || "OPT".equalsIgnoreCase(assetCode)) {
                TTSymbolRecord ttSymbolRecord = this.ttSymbolMap.get(getTTSymbolKey(clientSymbol, assetCode));
                if (ttSymbolRecord == null) {
                    final String errorMessage = "We do not have TT symbol map for symbol: "+clientSymbol+
                            " asset class: "+assetCode;
                    logger.error(errorMessage);

                    return submitToFailureLogger(payload, errorMessage);
                }

                IDCSymbolFactory symbolFactory =this.ttSymbolFactoryMap.get(getTTMethodKey(ttSymbolRecord.getMethod(),
                        assetCode));
                // This is thrown into the catch below and reaches the failure handler with the
                // "Severe Exception: " prefix.
                if (symbolFactory == null) {
                    throw new Exception("We do not have TT conversion factory configured for: "+
                            getTTMethodKey(ttSymbolRecord.getMethod(), assetCode));
                }

                final String idcSymbol = symbolFactory.createSymbol(ttSymbolRecord.getIdcRootSymbol(),
                        ttSymbolRecord.getExchange(), assetCode,
                        isPut, maturityMonth, maturityYear, strikePrice);

                payload.setDataField(idcSymbolOutputField, idcSymbol);
                if (listener != null) {
                    return listener.process(payload);
                } else {
                    return true;
                }
            } else {
                final String errorMessage = "Unknown asset class code: "+assetCode+", failed to process!";
                logger.error(errorMessage);

                return submitToFailureLogger(payload, errorMessage);

            }
        } catch (Exception ex) {
            logger.error("TT symbol conversion exception : ", ex);
            return submitToFailureLogger(payload, "Severe Exception: " + ex.getMessage());
        }
    }

    /**
     * With enrichment on, the reason goes into the LAST_EXCEPTION header and the event goes to
     * failurelogger. With it off, the event goes to listener unchanged. An exception on either
     * path is logged and gives false.
     */
    private boolean submitToFailureLogger(DataEvent payload, String lastException) {
        try {
            if (this.requireEnrichment) {
                payload.setHeaderField(HeaderFields.LAST_EXCEPTION, lastException);
                return failurelogger.process(payload);
            }
            return listener.process(payload);
        } catch (Exception e) {
            logger.error("Error submitting to failure logger: " + e.getMessage());
            return false;
        }
    }

    /**
     * Call this after all setters. The date format and CSV name are read only here, so later
     * changes need another init().
     */
    public void init() throws Exception {
        maturityMonthYearDateFormat =new SimpleDateFormat(this.maturityMonthYearFormat);
        calendar =Calendar.getInstance();
        BufferedReader bfr =null;

        try {
            // The classpath is tried first. A missing resource gives a null stream, the reader
            // constructor throws, and the file path below is tried next.
            bfr =new BufferedReader(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream(
                    this.ttSymbolMapCSVFileName)));
        } catch (Exception ee) {
            //do nothing, try another way
        }
        if (bfr == null) {
            try {
                bfr =new BufferedReader(new FileReader(ttSymbolMapCSVFileName));
            } catch (Exception e) {
                //do nothing, checked below
            }
        }
        if (bfr == null) {
            throw new RuntimeException("We failed to load TT csv file!: "+this.ttSymbolMapCSVFileName);
        }
        String line = null;
        //skip first line
        bfr.readLine();

        while ((line = bfr.readLine()) != null) {
            //TT Client Symbol,Exchange,ASSET_CLASS,IDC Roots,Method
            String[] splits = parse(line);
            // Rows with any other column count are logged and skipped. String.split drops trailing
            // empty fields, so a row with an empty last column yields 4 fields and is skipped.
            if (splits.length == 5) {
                String ttSymbol = splits[0];
                String exchange = splits[1];
                String assetClass = splits[2];
                String idcRoot = splits[3];
                String method = splits[4];

                if ("FUT".equalsIgnoreCase(assetClass) || "OPT".equalsIgnoreCase(assetClass)) {
                    // If a later row has the same asset class and symbol, it replaces the earlier
                    // one.
                    this.ttSymbolMap.put(getTTSymbolKey(ttSymbol, assetClass), new TTSymbolRecord(ttSymbol, exchange,
                            assetClass, idcRoot,method));
                } else {
                    logger.error("Unknown asset class code : "+assetClass+", skipping line: "+line);
                }

            } else {

                logger.error("Error parsing TT symbol record line(Expected 5 columns) : "+line);
            }
        }

        // The method name is upper-cased in the key, so a CSV method such as "method_1" finds
        // "FUT$$METHOD_1".
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_1", "FUT"), new TTICESymbolFactory("{0}\\{1}{2,date,yy}"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_2", "FUT"), new TTICESymbolFactory("{0}{1}[[{2,date,yy}]]MM1"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_3", "FUT"), new TTICESymbolFactory("{0}{1}[[{2,date,yy}]]"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_4","FUT"), new TTICESymbolFactory("{0}{1}[[{2,date,yy}]]Z"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_5","FUT"), new TTICESymbolFactory("{0}{1}[[{2,date,yy}]]MD1"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_6", "FUT"), new TTICESymbolFactory("{0}.MD1\\{1}{2,date,yy}"));

        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_1", "OPT"), new TTICESymbolFactory("{0}\\{1}{2,date,yy}\\{3,number,0.00}"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_2", "OPT"), new TTICESymbolFactory("{0}{1}[[{2,date,yy}]]{3,number,0}O", 100.0));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_3","OPT"), new TTICESymbolFactory("{0}\\{1}{2,date,yy}\\{3,number,0.0}"));
        ttSymbolFactoryMap.put(getTTMethodKey("METHOD_4", "OPT"), new TTICESymbolFactory("{0}\\{1}{2,date,yy}\\{3,number,0}"));
        initted =true;
        logger.info("TT ICE convertor initialized successfully");
    }

    private static String getTTSymbolKey(String ttSymbol, String assetClass) {
        // Example: symbol "CL" with asset class "FUT" gives the key "FUT$$CL".
        return assetClass+"$$"+ttSymbol;

    }

    private static String getTTMethodKey(String method, String assetClass) {
        return assetClass+"$$"+method.toUpperCase();
    }

    private String[] parse(String csvLine) {
        // This is a plain comma split with no quote handling, so a comma inside a value must be
        // written as &comma; in the file.
        String[] splits = csvLine.split(CSV_DELIMITER);
        for (int i = 0; i < splits.length; i++) {
            // Quotes are stripped before decoding, so a quoted "&comma;" still turns into a comma.
            splits[i] = trimQuotes(splits[i]);
            splits[i] = decode(splits[i]);
        }
        return splits;
    }

    private String decode(String split) {
        // replaceAll takes a regex, but "&comma;" has no regex metacharacters, so it is matched
        // literally.
        return split.replaceAll(ENCODE_COMMA, CSV_DELIMITER);

    }

    private String trimQuotes(String input) {
        input =input.trim();
        if (input.length() >= 2 ) {
            // Only one pair of quotes is removed, and only when it wraps both ends. A single stray
            // quote is kept.
            if (input.charAt(0) == '"' && input.charAt(input.length() -1) == '"') {
                return input.substring(1, input.length() - 1);
            }
        }
        return input;
    }

    /**
     * set to true whenever you need to enrich the payload to indicate reason for failure.
     * @see #setFailurelogger
     * @param requireEnrichment true by default.
     */
    public void setRequireEnrichment(boolean requireEnrichment) {
        this.requireEnrichment = requireEnrichment;
    }

    /**
     * @return set to true whenever you need to enrich the payload to indicate reason for failure.
     */
    public boolean isRequireEnrichment() {
        return requireEnrichment;
    }

    /**
     * POJO to hold TT symbol mapping information.
     */
    protected final class TTSymbolRecord {
        private final String ttSymbol;
        private final String exchange;
        private final String assetClass;
        private final String idcRootSymbol;

        /**
         * It is a functional code to create the IDC symbol based on the asset type.
         * **/
        private final String method;

        public TTSymbolRecord(String ttSymbol, String exchange, String assetClass,
                                     String idcRootSymbol, String method) {
            this.ttSymbol = ttSymbol;
            this.exchange = exchange;
            this.assetClass = assetClass;
            this.idcRootSymbol = idcRootSymbol;
            this.method = method;
        }

        public String getTtSymbol() {
            return ttSymbol;
        }

        public String getAssetClass() {
            return assetClass;
        }

        public String getIdcRootSymbol() {
            return idcRootSymbol;
        }

        public String getMethod() {
            return method;
        }

        public String getExchange() {
            return exchange;
        }
    }

    public DataEventProcessor getFailurelogger() {
        return failurelogger;
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

    public DataEventProcessor getListener() {
        return listener;
    }

    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public String getClientSymbolField() {
        return clientSymbolField;
    }

    public void setClientSymbolField(String clientSymbolField) {
        this.clientSymbolField = clientSymbolField;
    }

    public String getClientFutOrOptField() {
        return clientFutOrOptField;
    }

    public void setClientFutOrOptField(String clientFutOrOptField) {
        this.clientFutOrOptField = clientFutOrOptField;
    }

    public String getIdcSymbolOutputField() {
        return idcSymbolOutputField;
    }

    public void setIdcSymbolOutputField(String idcSymbolOutputField) {
        this.idcSymbolOutputField = idcSymbolOutputField;
    }

    public String getMaturityMonthYearFormat() {
        return maturityMonthYearFormat;
    }

    public void setMaturityMonthYearFormat(String maturityMonthYearFormat) {
        this.maturityMonthYearFormat = maturityMonthYearFormat;
    }

    public String getMaturityMonthYearField() {
        return maturityMonthYearField;
    }

    public void setMaturityMonthYearField(String maturityMonthYearField) {
        this.maturityMonthYearField = maturityMonthYearField;
    }

    public String getTtSymbolMapCSVFileName() {
        return ttSymbolMapCSVFileName;
    }

    public void setTtSymbolMapCSVFileName(String ttSymbolMapCSVFileName) {
        this.ttSymbolMapCSVFileName = ttSymbolMapCSVFileName;
    }

    public String getClientPutOrCallField() {
        return clientPutOrCallField;
    }

    public void setClientPutOrCallField(String clientPutOrCallField) {
        this.clientPutOrCallField = clientPutOrCallField;
    }

    public String getClientStrikePriceField() {
        return clientStrikePriceField;
    }

    public void setClientStrikePriceField(String clientStrikePriceField) {
        this.clientStrikePriceField = clientStrikePriceField;
    }
}
