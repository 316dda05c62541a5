/*
 * Converts one or two notional amounts, held as strings, into a base currency and exposes the
 * results through field-named getters. The constructor fixes a config of 1 to 3, which picks the
 * currency the notionals are quoted in and the amount that feeds the primary result.
 * setCurrenciesAndValues stores the inputs and fills calcValue1 and calcValue2; the getters then
 * read those cached results or convert again from the stored fields. All conversions share the
 * instance's notionalCurr and BASE_CURR_CD, so an instance holds the state of one record at a
 * time.
 */
package com.elratix.integration.transport.ConverterToBaseCurenncy;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValueToBaseCurrencyConverter implements Serializable {
    private final static Logger LOGGER = LogManager.getLogger(ValueToBaseCurrencyConverter.class);

    /**
     * Selects the currency source: 1 uses NOTIONAL_CURRENCY_CD, 2 uses NOTIONAL_CURRENCY_CD2, and
     * 3 uses the settlement currency.
     */
    private int config;
    /**
     * Currency the notional values are quoted in for the latest call; convertValueToBaseCurrency
     * compares it with the base currency and looks up rates with it.
     */
    private String notionalCurr="";
    private String BASE_CURR_CD="";
    public String notionalValue1 = "";
    public String notionalValue2 = "";
    /**
     * calcValue1 and calcValue2 cache the primary and secondary results, and an empty string marks
     * a result that could not be computed.
     */
    private String calcValue1 = "";
    private String calcValue2 = "";

    public ValueToBaseCurrencyConverter(int config) {
        // Values outside 1 to 3, such as 0 or 4, are logged and replaced by 1, so config is always
        // 1, 2 or 3 after construction.
        if (1 <= config && config <= 3) {
            this.config = config;
        } else {
            LOGGER.error("unsupported config : " + config + "using configuration 1");
            this.config = 1;
        }
    }

    /**
     * Call this before the getters. BASE_CURR_CD must be non-null. The calc values are cleared on
     * every call. When BASE_CURR_CD is empty, no other field changes, so earlier notional values
     * remain.
     */
    public void setCurrenciesAndValues(String SettlementCurrency, String NOTIONAL_CURRENCY_CD, String NOTIONAL_CURRENCY_CD2, String BASE_CURR_CD, String notionalValue1, String notionalValue2) {
        this.BASE_CURR_CD = BASE_CURR_CD;
        calcValue1 = "";
        calcValue2 = "";
        if(BASE_CURR_CD.isEmpty()) {
            LOGGER.error("can't convert to base currency the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                    "EXECUTION_QUANTITY,NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT,OPP_ORIG_CURR_PRIN_AMOUNT,NOTIONAL_VALUE2,ORIG_CURR_NOTIONAL_AMOUNT2 as BASE_CURR_CD is null");
        }
        else {
            this.notionalValue1 = notionalValue1;
            this.notionalValue2 = notionalValue2;

            // Config 1 treats notionalValue1 as primary. Config 2 swaps the roles, so calcValue1
            // comes from notionalValue2. Config 3 picks the order by which notional currency code
            // matches the settlement currency.
            if (config == 1) {
                // notionalValue1 -> NOTIONAL_VALUE; notionalValue2 -> NOTIONAL_VALUE2
                notionalCurr = NOTIONAL_CURRENCY_CD;

                // notionalCurr has already been overwritten with the empty code here, so getters
                // that convert later also see an empty currency.
                if (notionalCurr.isEmpty()) {
                    LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                            "EXECUTION_QUANTITY,NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE2," +
                            "ORIG_CURR_NOTIONAL_AMOUNT2 as there is no NOTIONAL_CURRENCY_CD which is required for config: " + config);
                    }else{
                    if (notionalValue1.isEmpty()) {
                        LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                                "EXECUTION_QUANTITY,NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT as there is no notional Value 1");
                    } else {
                        calcValue1 = notionalValue1Based();
                    }
                    if (notionalValue2.isEmpty()) {
                        LOGGER.error("can't calculate the fields NOTIONAL_VALUE2,ORIG_CURR_NOTIONAL_AMOUNT2 as there is no notional Value 2");
                    } else {
                        calcValue2 = notionalValue2Based();
                    }
                }

            } else if (config == 2) {
                // Config 2 takes both values as quoted in NOTIONAL_CURRENCY_CD2 and makes
                // notionalValue2 the primary amount.
                notionalCurr = NOTIONAL_CURRENCY_CD2;

                if (notionalCurr.isEmpty()) {
                    LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                            "EXECUTION_QUANTITY,NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE2," +
                            "ORIG_CURR_NOTIONAL_AMOUNT2 as there is no NOTIONAL_CURRENCY_CD2 which is required for config: "+ config);
                }else{
                    if (notionalValue2.isEmpty()) {
                        LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                                "EXECUTION_QUANTITY,NOTIONAL_VALUE2,ORIG_CURR_NOTIONAL_AMOUNT2 as there is no notional Value 2");
                    } else {
                        calcValue1 = notionalValue2Based();
                    }
                    if (notionalValue1.isEmpty()) {
                        LOGGER.error("can't calculate the fields NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT as there is no notional Value 1");
                    } else {
                        calcValue2 = notionalValue1Based();
                    }
                }

            } else if (config == 3) {
                //SettlementCurrency -> notionalCurr; notionalValue1 -> NOTIONAL_VALUE; notionalValue2 -> NOTIONAL_VALUE2

                notionalCurr = SettlementCurrency;

                // Config 3 does not check the notional values for emptiness, because
                // convertValueToBaseCurrency returns an empty string for an empty one.
                if (SettlementCurrency.isEmpty()) {
                    LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT," +
                            "EXECUTION_QUANTITY,NOTIONAL_VALUE ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE2," +
                            "ORIG_CURR_NOTIONAL_AMOUNT2 as Settlement Currency is null although mandatory for config 3");
                } else if (SettlementCurrency.equals(NOTIONAL_CURRENCY_CD)) {

                    calcValue1 = notionalValue1Based();
                    calcValue2 = notionalValue2Based();
                } else if (SettlementCurrency.equals(NOTIONAL_CURRENCY_CD2)) {
                    calcValue1 = notionalValue2Based();
                    calcValue2 = notionalValue1Based();
                } else {
                    LOGGER.error("can't calculate the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT,EXECUTION_QUANTITY,NOTIONAL_VALUE\" +" +
                            "\n" +
                            ",ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE,ORIG_CURR_NOTIONAL_AMOUNT, NOTIONAL_VALUE2,ORIG_CURR_NOTIONAL_AMOUNT2" +
                            " as Settlement Currency has to be equal to NOTIONAL_CURRENCY_CD or NOTIONAL_CURRENCY_CD2 for config 3");
                }

            }
        }
    }

    private String notionalValue1Based() {
        return convertValueToBaseCurrency(notionalValue1);
    }

    private String notionalValue2Based() {
        return convertValueToBaseCurrency(notionalValue2);
    }

    public String getBASE_CURR_NOTIONAL_AMOUNT() {
        return calcValue1;
    }

    public String getBASE_CURR_PRIN_AMOUNT() {
        return calcValue1;
    }

    public String getEXE_QUANTITY() {
        return calcValue1;
    }

    /**
     * Converts at call time from the stored fields instead of reading a cache. It therefore uses
     * the notionalCurr and BASE_CURR_CD from the latest call, even one that logged an error.
     */
    public String getNOTIONAL_VALUE() {
        return notionalValue1Based();
    }

    public String getNOTIONAL_VALUE2() {
        return notionalValue2Based();
    }

    public String getOPP_ORIG_CURR_PRIN_AMOUNT() {
        return calcValue1;
    }

    /**
     * The three configs differ: config 1 converts notionalValue1, config 2 returns it unconverted,
     * and config 3 returns calcValue1, which may come from either notional value.
     */
    public String getORIG_CURR_NOTIONAL_AMOUNT() {
        if (config == 1) {
            return notionalValue1Based();
        } else if (config == 2) {
            return notionalValue1;
        } else if (config == 3) {
            return calcValue1;
        }
         return "";
    }

    public String getORIG_CURR_NOTIONAL_AMOUNT2() {

        // Mirrors getORIG_CURR_NOTIONAL_AMOUNT with the roles swapped: config 1 returns
        // notionalValue2 raw, config 2 converts it, and config 3 returns calcValue2.
        if (config == 1) {
            return notionalValue2;
        } else if (config == 2) {
            return notionalValue2Based();
        } else if(config == 3) {
            return calcValue2;
        }
        return "";
    }

    /**
     * Returns the value unchanged when it is already in the base currency. Otherwise it multiplies
     * by the direct pair rate, or divides by the inverse pair rate when no direct rate exists. It
     * returns an empty string when the input is empty or no rate is found. Double.parseDouble
     * throws NumberFormatException on a non-numeric value.
     */
    private String convertValueToBaseCurrency(String notionalValue) {
        if (notionalValue.isEmpty()) {
            return "";
        }
        if (notionalCurr.equals(BASE_CURR_CD)) {
            return notionalValue;
        }
        // Parsing happens only after the same-currency check, so an unparseable value already in
        // the base currency is returned as is.
        Double notionalValueD = Double.parseDouble(notionalValue);

        Double SpotRateForCurrencyPair = getSpotRateForCurrencyPair(notionalCurr, BASE_CURR_CD);
        if (SpotRateForCurrencyPair != null) {
            // With a rate of 1.0, "250" becomes the string "250.0", so converted results carry a
            // decimal part even when the inputs do not.
            return String.valueOf(notionalValueD * SpotRateForCurrencyPair);
        } else {
            Double SpotRateForInversedCurrencyPair = getSpotRateForCurrencyPair(BASE_CURR_CD, notionalCurr);
            if (SpotRateForInversedCurrencyPair != null) {
                return String.valueOf(notionalValueD / SpotRateForInversedCurrencyPair);
            } else {
                LOGGER.error("can't convert to base currency the fields :BASE_CURR_NOTIONAL_AMOUNT, BASE_CURR_PRIN_AMOUNT,EXECUTION_QUANTITY,NOTIONAL_VALUE," +
                        "ORIG_CURR_NOTIONAL_AMOUNT,OPP_ORIG_CURR_PRIN_AMOUNT,NOTIONAL_VALUE2, ORIG_CURR_NOTIONAL_AMOUNT2 as there is no spot rate data for the currency pairs of " +
                        BASE_CURR_CD + " " + notionalCurr);
            }
        }
        return "";
    }

    /**
     * Returns 1.0 for any pair. A null return would send the caller to the inverse-pair lookup and
     * then to the error branch.
     */
    private Double getSpotRateForCurrencyPair(String notionalCurr, String BASE_CURR_CD) {
        return 1.0;
    }


}
