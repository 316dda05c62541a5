/*
 * Wraps a list of FlinkProcessor instances, as given to the constructor, as a ListenerObject.
 */
package com.elratix.integration.util;

import java.util.List;

public class Listeners implements ListenerObject{
	List<FlinkProcessor> listeners;
	public Listeners(List<FlinkProcessor> listeners) {
		this.listeners = listeners;
	}
	public List<FlinkProcessor> getListeners() {
		return listeners;
	}	
}
