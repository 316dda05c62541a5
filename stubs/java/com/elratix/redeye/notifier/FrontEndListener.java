/*
 * Stand-in for the front-end push-notifier type of the maker's other product
 * (com.elratix.redeye.notifier), which is not available. The persistence beans only hold one: a
 * set notifier is what turns on recording new counterparties in uniquecounterpartylist.
 */
package com.elratix.redeye.notifier;

public interface FrontEndListener {
}
