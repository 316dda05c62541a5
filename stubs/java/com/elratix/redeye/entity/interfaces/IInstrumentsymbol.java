/*
 * Stand-in for the other product's instrument entity interface (not available): only the display
 * name is used.
 */
package com.elratix.redeye.entity.interfaces;

public interface IInstrumentsymbol {

    String getDisplayName();
}
