/*
 * Wraps an ordered list of strings for use as a map key: equality, hash and text all come from
 * that list, so two keys match only when they hold equal values in the same order.
 */
package com.elratix.integration.transform.filters;

import java.util.ArrayList;
import java.util.List;

class AggregateKey{

	private List<String> keyValues = new ArrayList<String>();

	public AggregateKey(){
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj!=null && obj instanceof AggregateKey){
			AggregateKey that = (AggregateKey)obj;
			return keyValues.equals(that.keyValues);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return keyValues.hashCode();
	}

	public void addKeyField(String dataField) {
		keyValues.add(dataField);
	}
	
	@Override
	public String toString() {
		return keyValues.toString();
	}

}
