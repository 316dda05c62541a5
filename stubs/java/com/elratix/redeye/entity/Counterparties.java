/*
 * Stand-in for the counterparty entity of the maker's other product (com.elratix.redeye.entity),
 * which is not available: holds the counterparty name the persistence bean records.
 */
package com.elratix.redeye.entity;

import java.io.Serializable;

public class Counterparties implements Serializable {

    private String counterParty;

    public Counterparties() {
    }

    public void setCounterParty(String counterParty) {
        this.counterParty = counterParty;
    }

    @Override
    public String toString() {
        return "Counterparties [counterParty=" + counterParty + "]";
    }
}
