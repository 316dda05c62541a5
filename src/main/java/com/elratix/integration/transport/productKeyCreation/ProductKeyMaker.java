/*
 * Builds a space-separated text product key describing a swap-like instrument. Attributes come
 * from a UDM swap message, from named fields of the event, or from explicit strings. Every route
 * packs them into SwapAttributes and ends in the two-argument createProductKey. That method finds
 * the ISDA entry for the event through the configured IsdaMapping. It then uses a concatenation of
 * class, subtype and taxonomy-relevant attributes, the raw unique value, or both. The choice
 * depends on isdasForUniqueFieldCreation and concatenateAndUnique, while includeOptionalField
 * decides whether the maturity date takes part.
 */
package com.elratix.integration.transport.productKeyCreation;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.transport.isdaMappings.Isda;
import com.elratix.integration.transport.isdaMappings.IsdaMapping;
import com.elratix.integration.udmMapping.udmMessage.SwapUdmMessage;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductKeyMaker implements Serializable {


    private static final Logger LOGGER = LogManager.getLogger(ProductKeyMaker.class);
    /**
     * Single space placed before every part after the leading product class type.
     */
    final String DELIM = " ";
    private IsdaMapping isdas;

    /**
     * When true, a non-empty maturity date joins the concatenation, except for the DebtOption
     * taxonomy, which skips that whole block.
     */
    protected boolean includeOptionalField;
    /**
     * When true, a non-empty unique value is appended after the concatenated key with a space,
     * whether or not the taxonomy is listed for unique creation.
     */
    protected boolean concatenateAndUnique;
    /**
     * Taxonomy strings matched exactly with List.contains against getIsdaTaxonomy. Unlike the
     * equalsIgnoreCase checks in the concatenation, case matters here.
     */
    protected List<String> isdasForUniqueFieldCreation;



    /**
     * Returns the SHA-1 digest as 40 hex characters, so a key of any length maps to a fixed-length
     * string.
     */
    public static String compress(String productKey) {
        return DigestUtils.shaHex(productKey);
    }

    public boolean isConcatenateAndUnique() {
        return concatenateAndUnique;
    }

    public void setConcatenateAndUnique(boolean concatenateAndUnique) {
        this.concatenateAndUnique = concatenateAndUnique;
    }

    public IsdaMapping getIsdas() {
        return isdas;
    }

    public boolean isIncludeOptionalField() {
        return includeOptionalField;
    }

    public void setIncludeOptionalField(boolean includeOptionalField) {
        this.includeOptionalField = includeOptionalField;
    }

    public void setIsdas(IsdaMapping isdas) {
        this.isdas = isdas;
    }

    public List<String> getIsdasForUniqueFieldCreation() {
        return isdasForUniqueFieldCreation;
    }

    public void setIsdasForUniqueFieldCreation(List<String> isdasForUniqueFieldCreation) {
        this.isdasForUniqueFieldCreation = isdasForUniqueFieldCreation;
    }

    // builds the swap attributes from a UDM swap message
    public String createProductKey(DataEvent ctsMessage, SwapUdmMessage message) {
        // UDM fields map by position: floating rate index keys as underlying assets, contract
        // periods as tenor, contract end date as maturity, base currency strike as strike,
        // call/put code, option exercise type as option family, and symbol as the unique value.
        SwapAttributes attributes = new SwapAttributes(message.FLOATING_RATE_INDEX_KEY(), message.FLOATING_RATE_INDEX_KEY_2(),
                message.CONTRACT_PERIODS(), message.NOTIONAL_CURRENCY(), message.NOTIONAL_CURRENCY2(), message.RESET_FREQUENCY_1(),
                message.RESET_FREQUENCY_2(), message.CONTRACT_END_DATE(), message.BASE_CURR_STRIKE_PRICE(),
                message.CALL_PUT_CD(), message.OPTION_EXERCISE_TYPE_CD(), message.symbol());
        return createProductKey(ctsMessage, attributes);
    }

    // builds the swap attributes from the fields of the data event
    public String createProductKey(DataEvent message) {
        // Each missing field becomes "" through ObjectUtils.toString, which meets the non-null
        // requirement of the SwapAttributes overload. Argument positions must match the overload's
        // parameter order.
        return createProductKey(message, ObjectUtils.toString(message.getDataField("UNDERLYINGASSET1")),
                ObjectUtils.toString(message.getDataField("UNDERLYINGASSET2")),
                ObjectUtils.toString(message.getDataField("TENOR")),
                ObjectUtils.toString(message.getDataField("NOTIONALCURRENCY1")),
                ObjectUtils.toString(message.getDataField("NOTIONALCURRENCY2")),
                ObjectUtils.toString(message.getDataField("RESETFREQUENCY1")),
                ObjectUtils.toString(message.getDataField("RESETFREQUENCY2")),
                ObjectUtils.toString(message.getDataField("MATURITYDATE")),
                ObjectUtils.toString(message.getDataField("STRIKEPRICE")),
                ObjectUtils.toString(message.getDataField("CALLPUT")),
                ObjectUtils.toString(message.getDataField("OPTIONFAMILY")), ObjectUtils.toString(message.getDataField("UNIQUEVALUE")));
    }

    public String createProductKey(DataEvent ctsMessage,
                                   String underlyingAsset1,
                                   String underlyingAsset2,
                                   String tenor,
                                   String notionalCurrency1,
                                   String notionalCurrency2,
                                   String resetFrequency1,
                                   String resetFrequency2,
                                   String maturityDate,
                                   String strikePrice,
                                   String callPut,
                                   String optionFamily, String uniqueValue) {

        // Arguments are passed in the same order as the SwapAttributes constructor parameters, so
        // swapping two here would silently swap them in the key.
        SwapAttributes attributes = new SwapAttributes(underlyingAsset1, underlyingAsset2, tenor, notionalCurrency1, notionalCurrency2,
                resetFrequency1, resetFrequency2, maturityDate, strikePrice, callPut, optionFamily, uniqueValue);
        return createProductKey(ctsMessage, attributes);

    }

    /**
     * isdas and isdasForUniqueFieldCreation must be set before the first call. Every attribute
     * must be non-null, because isEmpty is called on them. An event whose taxonomy is empty or not
     * in the mapping gets the empty key.
     */
    public String createProductKey(DataEvent ctsMessage,
                                   SwapAttributes attributes) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("been asked to create product for attributes: " + attributes);
        }

        // The lookup uses the event itself, not the attributes, so the taxonomy must be readable
        // from the event.
        Isda isda = getIsdas().getIsdaByTaxonomy(ctsMessage);
        if (isda == null) {
            return "";
        }
        String productKey;
        // Listed and concatenateAndUnique give the same result as unlisted and
        // concatenateAndUnique: concatenation plus a non-empty unique value. Listing only matters
        // when the flag is false. The key is then the unique value alone, e.g. "U1", or "" if it
        // is empty.
        if (isdasForUniqueFieldCreation.contains(isda.getIsdaTaxonomy())) {
            LOGGER.debug("isda for unique");
            if (isConcatenateAndUnique()) {
                productKey = createProductKeyFromConcat(isda, attributes);
                if (!attributes.uniqueValue.isEmpty()) {
                    productKey += " " + createProductKeyFromUniqueField(attributes.uniqueValue);
                }
            } else {
                productKey = createProductKeyFromUniqueField(attributes.uniqueValue);
            }
        } else {
            productKey = createProductKeyFromConcat(isda, attributes);

            if (isConcatenateAndUnique() && !attributes.uniqueValue.isEmpty()) {
                productKey += " " + createProductKeyFromUniqueField(attributes.uniqueValue);
            }

        }


        return productKey;

    }

    // joins the ISDA class and the taxonomy-relevant attributes with DELIM
    private String createProductKeyFromConcat(Isda isda, SwapAttributes swapAttributes) {
        // The class type is appended first without a delimiter. Later parts go through
        // appendNotEmpty, so class "X", empty subtype, asset "L" and tenor "5Y" give "X L 5Y" with
        // no doubled spaces.
        StringBuilder sb = new StringBuilder();
        sb.append(isda.getProductClassType());
        appendNotEmpty(sb, isda.getInstrumentSubtype());
        appendNotEmpty(sb, swapAttributes.underlyingAsset1);
        appendNotEmpty(sb, swapAttributes.underlyingAsset2);
        appendNotEmpty(sb, swapAttributes.tenor);

        // DebtOption keys leave out currencies, reset frequencies and maturity. Every other
        // taxonomy includes whichever of these are non-empty.
        if (!isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:DebtOption")) {
            appendNotEmpty(sb, swapAttributes.notionalCurrency1);
            appendNotEmpty(sb, swapAttributes.notionalCurrency2);
            appendNotEmpty(sb, swapAttributes.resetFrequency1);
            appendNotEmpty(sb, swapAttributes.resetFrequency2);
            if (isIncludeOptionalField()) {
                appendNotEmpty(sb, swapAttributes.maturityDate);
            }
        }


        // The strike is appended without the empty check, so an empty strike still adds the
        // "Strike: " label to Swaption, DebtOption and CapFloor keys.
        if (isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:Swaption") ||
                isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:DebtOption") ||
                isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:CapFloor")
                ) {
            sb.append(DELIM);
            sb.append("Strike: ");
            sb.append(swapAttributes.strikePrice);
        }
        // Call/put is added only for the two option taxonomies, and always after the strike.
        if (isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:Swaption") ||
                isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:DebtOption")) {
            appendNotEmpty(sb, swapAttributes.callPut);
        }
        // Exotic keys carry the unique value inside the concatenation. With concatenateAndUnique
        // set, it can therefore appear again after the concatenated part.
        if (isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Exotic")) {
            appendNotEmpty(sb, createProductKeyFromUniqueField(swapAttributes.uniqueValue));
        }

        // Option family is the last part and is added only for DebtOption.
        if (isda.getIsdaTaxonomy().equalsIgnoreCase("InterestRate:Option:DebtOption")) {
            appendNotEmpty(sb, swapAttributes.optionFamily);
        }


        return sb.toString();

    }

    /**
     * Empty strings add nothing, so absent attributes leave no trailing or doubled delimiter.
     */
    private void appendNotEmpty(StringBuilder sb, String s) {
        if (!s.isEmpty()) {
            sb.append(DELIM).append(s);
        }
    }

    /**
     * Returns the unique value unchanged. All unique-value paths in this class go through it.
     */
    private String createProductKeyFromUniqueField(String uniqueValue) {
        return uniqueValue;
    }


    /**
     * Plain holder whose package-visible fields the key builders read directly. The constructor
     * stores each value as given, including null.
     */
    private static class SwapAttributes {
        String underlyingAsset1;
        String underlyingAsset2;
        String tenor;
        String notionalCurrency1;
        String notionalCurrency2;
        String resetFrequency1;
        String resetFrequency2;
        String maturityDate;
        String strikePrice;
        String callPut;
        String optionFamily;
        String uniqueValue;

        public SwapAttributes(String underlyingAsset1,
                              String underlyingAsset2,
                              String tenor,
                              String notionalCurrency1,
                              String notionalCurrency2,
                              String resetFrequency1,
                              String resetFrequency2,
                              String maturityDate,
                              String strikePrice,
                              String callPut,
                              String optionFamily, String uniqueValue) {
            this.callPut = callPut;
            this.maturityDate = maturityDate;
            this.notionalCurrency1 = notionalCurrency1;
            this.notionalCurrency2 = notionalCurrency2;
            this.optionFamily = optionFamily;
            this.resetFrequency1 = resetFrequency1;
            this.resetFrequency2 = resetFrequency2;
            this.strikePrice = strikePrice;
            this.tenor = tenor;
            this.underlyingAsset1 = underlyingAsset1;
            this.underlyingAsset2 = underlyingAsset2;
            this.uniqueValue = uniqueValue;
        }
    }
}
