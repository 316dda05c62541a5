/*
 * Copies the value of one configured data field into another field of each DataEvent. If either
 * field name was never set, or the source field holds null, the event is rejected: a message goes
 * into the LAST_EXCEPTION header and false is returned. Otherwise the value is copied and true is
 * returned. setBusinessDay does nothing.
 */
package com.elratix.integration.transform.common;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.transform.filters.DataEventFilter;

public class CopyFieldTransformFilter implements DataEventFilter {

	
	private String fromFieldName,toFieldName;;

	public void setFromFieldName(String fromFieldName) {
		this.fromFieldName = fromFieldName;
	}
	
	public void setToFieldName(String toFieldName) {
		this.toFieldName = toFieldName;
	}
	
	@Override
	public boolean process(DataEvent payload) throws Exception {
		// Both names are checked on every call because the setters store whatever they are given,
		// null included, without validating it.
		if(fromFieldName==null){
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Incorrect configuration parameters, CopyFieldTransformFilter parameter fromFieldName was not set");
			return false;
		}
		if(toFieldName==null){
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Incorrect configuration parameters, CopyFieldTransformFilter parameter toFieldName was not set");
			return false;
		}
		Object value = payload.getDataField(fromFieldName);
		if(value==null){
			payload.setHeaderField(HeaderFields.LAST_EXCEPTION, "Field " + fromFieldName + " does not contain any data doing copyFieldValue");
			return false;
		}
		payload.setDataField(toFieldName, value);
		return true;
	}

	@Override
	public void setBusinessDay(String market, String IsoDate) {
	}
}
