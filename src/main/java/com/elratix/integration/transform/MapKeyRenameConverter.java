/*
 * Renames keys in an event's data map according to fieldMappings, from old name to new name, then
 * forwards the event to listener and returns its result.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapKeyRenameConverter  implements DataEventProcessor, DataEventPushSource {
    private DataEventProcessor listener;
    private Map<String, String> fieldMappings;
    private boolean forceUpperCase = true;
    private boolean clearOldEntries = true;
    
    public void setForceUpperCase(boolean forceUpperCase) {
		this.forceUpperCase = forceUpperCase;
	}
    
    public void setClearOldEntries(boolean clearOldEntries) {
		this.clearOldEntries = clearOldEntries;
	}
			
	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	@Override
	public boolean process(DataEvent payload) throws Exception { 
		// Mappings apply one after another in their map's order. A value already under the new key
		// is overwritten, and the old key stays when clearOldEntries is off or both names match.
		for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {  
			Object oldKey = entry.getKey();
			Map dataMap = payload.getData();
			if(dataMap.containsKey(oldKey)){
		    	   Object newKey = entry.getValue();
		    	   dataMap.put(newKey, dataMap.get(oldKey));
		    	   if(clearOldEntries && !oldKey.equals(newKey)) 	dataMap.remove(oldKey);
			}
		}
		return listener.process(payload);		
	}
	
	/**
	 * @param fieldMappings the fieldMappings to set
	 */
	public void setFieldMappings(Map<String, String> fieldMappings) {
	   // Only the new names are upper-cased, and only at set time, so forceUpperCase must be set
	   // first; for example, px to price becomes px to PRICE.
	   if(forceUpperCase){
	      LinkedHashMap newMap = new LinkedHashMap(fieldMappings.size());
	      for(Map.Entry entry: fieldMappings.entrySet()){
	         newMap.put(entry.getKey(), entry.getValue().toString().toUpperCase());
	      }
	      this.fieldMappings = newMap;
	   }else{
	      this.fieldMappings = fieldMappings;
	   }
	}
}
