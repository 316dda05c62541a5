/*
 * Extends the printer so that, in one-field-per-line output, values of configured keys are
 * replaced by substitute strings read line by line from one file per key. init builds one reader
 * per entry of the key-to-file map, so the map must be set before init. The first time a key sees
 * a distinct value, that value gets the next unread line of the key's file, and later uses of the
 * same value get the same line. Lines are logged at INFO through this class's logger, whatever
 * level is configured.
 */
package com.elratix.integration.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartObfuscatingDataEventPrinter extends SmartDataEventPrinter {
	private static final Logger LOGGER = LogManager.getLogger(SmartObfuscatingDataEventPrinter.class);
	
	private Map<String, String> keyFieldToObfuscateFileMap = new HashMap<>();
	private Map<String, Obfuscator> keyFieldObfuscatorMap = new HashMap<>();
	
	@Override
	public void init() throws Exception {
		super.init();
		for (String keyField : keyFieldToObfuscateFileMap.keySet()) {
			String fileName = keyFieldToObfuscateFileMap.get(keyField);
			// FileReader opens the file here, so a missing file throws FileNotFoundException out
			// of init.
			keyFieldObfuscatorMap.put(keyField, new Obfuscator(fileName));
		}
	}
	
	@Override
	protected void printKey(String key, String data) {
		try {
			// Exceptions are logged and swallowed, so one failing field does not stop the
			// remaining fields.
			LOGGER.info(getObfuscatedData(key,  data));
		} catch (Exception e) {
			LOGGER.error("error while obfuscating data! ", e);
		}
	}

	private String getObfuscatedData(final String key, final String data) throws IOException {
		// The field key must match a configured key exactly, case included.
		if(keyFieldObfuscatorMap.containsKey(key)){
			Obfuscator obfuscator = keyFieldObfuscatorMap.get(key);
			return obfuscator.getObfuscatedValue(data);
			
		} else return data;
	}
	
	public Map<String, String> getKeyFieldToObfuscateFileMap() {
		return keyFieldToObfuscateFileMap;
	}

	public void setKeyFieldToObfuscateFileMap(
			Map<String, String> keyFieldToObfuscateFileMap) {
		this.keyFieldToObfuscateFileMap = keyFieldToObfuscateFileMap;
	}

	class Obfuscator {
		private final BufferedReader fileReader; 
		/**
		 * Cache from each original value to its assigned line; it grows by one entry per distinct
		 * value seen.
		 */
		private HashMap<String, String> keyObfuscatedValueMap = new HashMap<>();
		Obfuscator(String fileName) throws FileNotFoundException{
			fileReader= new BufferedReader(new FileReader(fileName));
		}
		
		public String getObfuscatedValue(String key) throws IOException {
			if(keyObfuscatedValueMap.containsKey(key))
				return keyObfuscatedValueMap.get(key);
			else {
				String nextObfuscatedKey = fileReader.readLine();
				if(nextObfuscatedKey==null) return "DEFAULT_OBFUSCATED_KEY";
				else{
					keyObfuscatedValueMap.put(key, nextObfuscatedKey); //may need a lock here
					return nextObfuscatedKey;
				}
			}
		}
	}
}
