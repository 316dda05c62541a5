/*
 * Holds a map from String keys to FlinkProcessor instances plus an arbitrary indicator object,
 * both as given to the constructor, under the ListenerObject type.
 */
package com.elratix.integration.util;

import java.util.Map;

public class ListenerMap implements ListenerObject{
	Map<String, FlinkProcessor> listenerMap;
	Object indicator;
	public ListenerMap(Map<String, FlinkProcessor> listenerMap, Object indicator) {
		this.listenerMap = listenerMap;
		this.indicator = indicator;
	}

	public Map<String, FlinkProcessor> getListenerMap() {
		return listenerMap;
	}
	
	public Object getIndicator() {
		return indicator;
	}
}
