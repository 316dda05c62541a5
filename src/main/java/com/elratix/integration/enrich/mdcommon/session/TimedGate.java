/*
 * Lets an action through at most once per interval: with an interval of 1000, a call at 5000
 * returns true, then calls return false until after 6000.
 */
package com.elratix.integration.enrich.mdcommon.session;

public class TimedGate {
	private final long intervalInMillis;
	private long nextRefresh;

	public TimedGate(long intervalInMillis) {
		this.intervalInMillis = intervalInMillis;
	}

	public boolean execute(long nowInMillis) {
		if (nowInMillis > nextRefresh) {
			this.nextRefresh  = nowInMillis + intervalInMillis;
			return true;
		}
		return false;
	}
}
