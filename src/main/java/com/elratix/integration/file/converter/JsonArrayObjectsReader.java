/*
 * Streams a JSON array of objects through a codehaus Jackson parser, one object per getNextObject
 * call, turning each object's fields into a map from field name to value text. Each call resumes
 * where the last one stopped. Once the array ends or input runs out, it returns null from then on.
 * Errors from creating the parser are kept and rethrown as an IOException on the first call.
 */
package com.elratix.integration.file.converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class JsonArrayObjectsReader {
    private JsonParser jp = null;
    private AtomicBoolean reachedEnd=new AtomicBoolean(false);
    private Exception openError = null;
    /**
     * True only for the File constructor, so only a parser this class opened is closed here;
     * passed-in streams stay with the caller.
     */
    private boolean ownsSource = false;

	public JsonArrayObjectsReader(File file)
	{
        JsonFactory jsonFactory = new JsonFactory();
        try {
			jp = jsonFactory.createJsonParser(file);
			ownsSource = true;
		} catch (Exception ex) {
			openError = ex;
		}
	}
	
	public JsonArrayObjectsReader(InputStream inputStream)
	{
        JsonFactory jsonFactory = new JsonFactory();
        try {
			jp = jsonFactory.createJsonParser(inputStream);
		} catch (Exception ex) {
			openError = ex;
		}
	}
	
    public Map<String,String> getNextObject() throws IOException
    {
    	// Once END_ARRAY or end of input has been seen, later calls return null without touching the parser.
    	if(reachedEnd.get()) {
    		return null;
    	}
    	if(openError != null) {
    		throw new IOException(openError);
    	}
    	Map<String,String> objectKeyValues=new HashMap<>();
		// START_ARRAY and START_OBJECT tokens are stepped over; each FIELD_NAME is paired with the
		// text of the next token, so {"a":1} yields a -> "1". A null token means end of input and
		// also ends the loop.
		while (jp.nextToken() != JsonToken.END_ARRAY)
		{
            String fieldname = jp.getCurrentName();
            if(jp.getCurrentToken()==JsonToken.FIELD_NAME)
            {
                jp.nextToken();
                objectKeyValues.put(fieldname, jp.getText());
			} else if(jp.getCurrentToken()==JsonToken.END_ARRAY || jp.getCurrentToken()==JsonToken.END_OBJECT || jp.getCurrentToken()==null)
            {
				break;
            }
		}
		// END_OBJECT means one object was finished and is returned, even if empty; END_ARRAY or
		// null means nothing is left.
		if(jp.getCurrentToken()==JsonToken.END_ARRAY || jp.getCurrentToken()==null)
		{
			reachedEnd.set(true);
			if(ownsSource) {
				jp.close();
			}
			return null;
		} else {
			return objectKeyValues;
		}
    }
}
