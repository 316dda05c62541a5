package com.elratix.integration.fixlifecycle.quickfix;

import java.util.List;

/**
 * Names one FIX message class handled by Fix42MessageHandler and the fields read from it: upper-case
 * getter suffixes of the QuickFIX/J message class (CLORDID for getClOrdID), or CUSTOM_tag for a
 * field read by its tag number.
 */
public class FixFieldConfiguration {

    /** Fully qualified message class, for example quickfix.fix42.NewOrderSingle. */
    public String messageClass;

    public List<String> fields;

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
