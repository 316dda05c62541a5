/*
 * Holds the ISDA classification codes of one product, as read from mapping data. Each code has a
 * getter that turns both null and the literal text "null", in any letter case, into an empty
 * string. equals and hashCode are built from those normalized getter values, so two instances
 * whose codes differ only between null and "null" compare equal and hash alike. The taxonomy key
 * is kept apart from the codes and takes no part in equality.
 */
package com.elratix.integration.transport.isdaMappings;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * represents the ISDA taxonomy definitions.
 *
 */
public class Isda implements Serializable {
    /**
     * Key under which this definition was looked up; IsdaMapping sets it, and it is not read from
     * the code fields.
     */
    private String isdaTaxonomy;

    /**
     * The code fields are protected and have no setters; Gson fills them by reflection from JSON
     * properties with the same names.
     */
    protected String ASSET_CLASS_CD;
    protected String PRODUCT_CLASS_TYPE_CD;
    protected String PRODUCT_CLASS_SUB_TYPE_CD;
    protected String INSTRUMENT_TYPE_CD;
    protected String INSTRUMENT_SUB_TYPE_CD;
    protected String SETTLEMENT_METHOD_CD;
    protected String INVESTMENT_GRADE_CD;

    public Isda() {
    }

    public String getIsdaTaxonomy() {
        return isdaTaxonomy;
    }

    /**
     * Package-private, so only classes in this package, such as IsdaMapping, can attach the
     * taxonomy key.
     */
    void setIsdaTaxonomy(String isdaTaxonomy) {
        this.isdaTaxonomy = isdaTaxonomy;
    }

    public String getAssetClass() {
        // A stored "NULL" or "Null" is treated like a Java null, so callers never see that text.
        if (ASSET_CLASS_CD != null && !ASSET_CLASS_CD.equalsIgnoreCase("null")) {
            return ASSET_CLASS_CD;
        } else {
            return "";
        }
    }

    public String getInstrumentSubtype() {
        if (INSTRUMENT_SUB_TYPE_CD != null && !INSTRUMENT_SUB_TYPE_CD.equalsIgnoreCase("null")) {
            return INSTRUMENT_SUB_TYPE_CD;
        } else {
            return "";
        }
    }

    public String getInstrumentType() {
        if (INSTRUMENT_TYPE_CD != null && !INSTRUMENT_TYPE_CD.equalsIgnoreCase("null")) {
            return INSTRUMENT_TYPE_CD;
        } else {
            return "";
        }
    }

    public String getInvestmentGrade() {
        if (INVESTMENT_GRADE_CD != null && !INVESTMENT_GRADE_CD.equalsIgnoreCase("null")) {
            return INVESTMENT_GRADE_CD;
        } else {
            return "";
        }
    }

    public String getProductClassSubtype() {
        if (PRODUCT_CLASS_SUB_TYPE_CD != null && !PRODUCT_CLASS_SUB_TYPE_CD.equalsIgnoreCase("null")) {
            return PRODUCT_CLASS_SUB_TYPE_CD;
        } else {
            return "";
        }
    }

    public String getProductClassType() {
        if (PRODUCT_CLASS_TYPE_CD != null && !PRODUCT_CLASS_TYPE_CD.equalsIgnoreCase("null")) {
            return PRODUCT_CLASS_TYPE_CD;
        } else {
            return "";
        }
    }

    public String getSettlementMethod() {
        if (SETTLEMENT_METHOD_CD != null && !SETTLEMENT_METHOD_CD.equalsIgnoreCase("null")) {
            return SETTLEMENT_METHOD_CD;
        } else {
            return "";
        }
    }

    /**
     * Compares the normalized getter values rather than the raw fields, and leaves isdaTaxonomy
     * out. Definitions reached under different keys but holding the same codes are therefore
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Isda)) {
            return false;
        }

        Isda other = (Isda) o;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.getAssetClass(), other.getAssetClass())
                     .append(this.getInstrumentType(), other.getInstrumentType())
                     .append(this.getInstrumentSubtype(), other.getInstrumentSubtype())
                     .append(this.getProductClassType(), other.getProductClassType())
                     .append(this.getProductClassSubtype(), other.getProductClassSubtype())
                     .append(this.getInvestmentGrade(), other.getInvestmentGrade())
                     .append(this.getSettlementMethod(), other.getSettlementMethod());
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same seven normalized values in the same order as equals, which keeps hash
        // codes equal for equal objects. A change to one method must be made in the other.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder .append(this.getAssetClass())
                        .append(this.getInstrumentType())
                        .append(this.getInstrumentSubtype())
                        .append(this.getProductClassType())
                        .append(this.getProductClassSubtype())
                        .append(this.getInvestmentGrade())
                        .append(this.getSettlementMethod());
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        // Prints raw field values, so a null field shows as null here while its getter returns an
        // empty string.
        return "Isda{" +
                "ASSET_CLASS_CD='" + ASSET_CLASS_CD + '\'' +
                ", isdaTaxonomy='" + isdaTaxonomy + '\'' +
                ", PRODUCT_CLASS_TYPE_CD='" + PRODUCT_CLASS_TYPE_CD + '\'' +
                ", PRODUCT_CLASS_SUB_TYPE_CD='" + PRODUCT_CLASS_SUB_TYPE_CD + '\'' +
                ", INSTRUMENT_TYPE_CD='" + INSTRUMENT_TYPE_CD + '\'' +
                ", INSTRUMENT_SUB_TYPE_CD='" + INSTRUMENT_SUB_TYPE_CD + '\'' +
                ", SETTLEMENT_METHOD_CD='" + SETTLEMENT_METHOD_CD + '\'' +
                ", INVESTMENT_GRADE_CD='" + INVESTMENT_GRADE_CD + '\'' +
                '}';
    }
}
