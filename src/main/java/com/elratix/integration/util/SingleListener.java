/*
 * Wraps one FlinkProcessor, as given to the constructor, as a ListenerObject.
 */
package com.elratix.integration.util;

public class SingleListener implements ListenerObject{
	FlinkProcessor listener;
	public SingleListener(FlinkProcessor listener) {
		this.listener = listener;
	}
	public FlinkProcessor getListener() {
		return listener;
	}	
}
