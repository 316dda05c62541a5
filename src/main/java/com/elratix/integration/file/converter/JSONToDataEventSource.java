/*
 * Polls a directory on a background thread and reads each plain file once as a JSON array of flat
 * objects, pushing the objects to the configured DataEventProcessor as DataEvents. init() starts
 * the thread, and run() rescans every ten seconds. Names of fully read files go into
 * processedFiles so later scans skip them. Depending on containsHeaderAndDataFields, each object
 * either becomes an event by itself, or "header" objects set up an event that following "data"
 * objects fill and send. Originator ids join the file name with a counter that is static, so it is
 * shared by all instances.
 */
package com.elratix.integration.file.converter;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.data.OrderedMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a Processor that reads JSON file contents and sends the contents to another event listener one by one.
 *
 */
public class JSONToDataEventSource extends Thread implements DataEventPushSource {

	private static final Logger LOGGER = LogManager.getLogger(JSONToDataEventSource.class);
	
	/**
	 * Incremented once per event across every instance and appended straight to the file name, so
	 * "a.json" with counter 7 gives "a.json7".
	 */
	public static AtomicLong COUNTER = new AtomicLong(0);
	private String jsonDir = "/usr/local/elratix/JSON_DIR";
	private DataEventProcessor listener = null;
	
	/**
	 * Holds bare file names, not paths, so a later file with an already seen name is skipped; a
	 * file whose read throws is never added and is tried again on the next scan.
	 */
	HashSet<String> processedFiles = new HashSet<String>();
	private boolean containsHeaderAndDataFields=false;
	
	
	public void setContainsHeaderAndDataFields(boolean containsHeaderAndDataFields) {
		this.containsHeaderAndDataFields = containsHeaderAndDataFields;
	}

	/**
	 * Set the listener before this, otherwise the first file found fails with the listener-not-set
	 * IOException and is retried every scan.
	 */
	public void init() {
		start();
	}
	
	@Override
	public void run() {
		while (true) {
			FileInputStream fis=null;
			try {
				File folder = new File(jsonDir);
				// A missing folder ends the thread for good; no further scans happen.
				if(!folder.exists()) {
					LOGGER.error("Folder: "+jsonDir+" does not exist!");
					return;
				}
				// listFiles returns null when the path is not a readable directory; the
				// NullPointerException from .length lands in the outer catch, which waits and
				// rescans.
				File[] listOfFiles = folder.listFiles(); 
				// loop through all the files located in the folder and process only plain files (not directories) + ignore files that have already been processed!!
				for (int i = 0; i < listOfFiles.length; i++) 
				{
					if (listOfFiles[i].isFile() && !processedFiles.contains(listOfFiles[i].getName())) 
					{
						try {
							LOGGER.info("Processing File: "+listOfFiles[i].getName());
							fis=new FileInputStream(listOfFiles[i]);
							if(!containsHeaderAndDataFields) {
								readAndSendDataEventsToListener(fis,listOfFiles[i].getName());
							} else {
								readDataEventWithHeaderAndSendToListener(fis,listOfFiles[i].getName());
							}
							// Reached only when the whole file was read; listener exceptions are
							// caught per event, so they do not stop this.
							processedFiles.add(listOfFiles[i].getName());
							fis.close();
							fis=null;
						} catch (Exception ex) {
							// Skips the rest of this file but keeps looping; events already sent
							// stay sent, and since the name is not recorded the file is read again
							// on the next scan.
							LOGGER.error("Error: "+ex.getMessage()+", skipping file: "+listOfFiles[i].getName(),ex);
							try {
								if(fis!=null) {
									fis.close();
								}
							} catch (IOException e) {
								LOGGER.error(e.getMessage());
							}
							fis=null;
						}
					}
				}
			} catch (Exception ex) {
				LOGGER.error("Error: "+ex.getMessage()+", we will ignore this error and try to process new files from : "+jsonDir+" after 10 secs",ex);
			} finally {		
				// Closes a stream still open if an exception escaped the per-file handling.
				try {
					if(fis!=null) {
						fis.close();
					}
				} catch (IOException e) {
					LOGGER.error(e.getMessage());
			    }
			}
			try {
				// Ten-second pause between scans, taken after errors too.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// An interrupt is only logged, so interrupting does not stop the thread.
				LOGGER.error("Interrupted but will continue..");
			}
		}
	}

	/**
	 * Each object in the array becomes one DATA_EVENT whose data map receives the object's
	 * key/value pairs. A missing listener aborts the file with an IOException after the counter
	 * was already incremented.
	 */
	public void readAndSendDataEventsToListener(InputStream is,String fileName) throws IOException
	{
		JsonArrayObjectsReader jsonArrayObjectsReader=new JsonArrayObjectsReader(is);
		Map<String, String> keyValues=null;
		int count=0;
		while((keyValues=jsonArrayObjectsReader.getNextObject())!=null)
		{
			DataEvent dataEvent=new DataEvent();
			dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID,fileName+COUNTER.incrementAndGet());
			dataEvent.setHeaderField(HeaderFields.EVENTCATEGORY,EventType.DATA_EVENT);
			OrderedMap dataMap=dataEvent.getData();
			dataMap.putAll(keyValues);
			count++;
			if(listener==null)
			{
				LOGGER.error("Error, listener NOT set!");
				throw new IOException("DataEvent listener NOT set!!");
			}
			try {
				listener.process(dataEvent);
			} catch(Exception ex)
			{
				LOGGER.error("Error while processing data event by the listener!",ex);
			}
		}
		LOGGER.info("We read : "+count+" DataEvents from file : "+fileName);
	}
	
	
	/**
	 * An object holding a "header" key starts a new event from its header fields and is not sent
	 * itself. Each later object holding a "data" key adds its fields to that same event's data map
	 * and sends it. So header, {data,a=1}, {data,b=2} sends one DataEvent instance twice, the
	 * second time carrying both a and b.
	 */
	public void readDataEventWithHeaderAndSendToListener(InputStream is,String fileName) throws IOException
	{
		JsonArrayObjectsReader jsonArrayObjectsReader=new JsonArrayObjectsReader(is);
		Map<String, String> keyValues=null;
		int count=0;
		DataEvent dataEvent=null;
		while((keyValues=jsonArrayObjectsReader.getNextObject())!=null)
		{
			if(keyValues.containsKey("header")) {
				dataEvent=new DataEvent();
				dataEvent.setHeaderField(HeaderFields.ORIGINATOR_ID,fileName+COUNTER.incrementAndGet());
				// HeaderFields.valueOf matches constant names exactly, including case.
				for (String key:keyValues.keySet()) {
					try {
						dataEvent.setHeaderField(HeaderFields.valueOf(key), keyValues.get(key).toString());
					}catch(IllegalArgumentException e) {
						// keys that are not header fields are skipped
					}
				}
				// Only the texts "DATA_EVENT" and "CONTROL_EVENT" are swapped for the EventType
				// constants; any other value stays a plain string.
				if(dataEvent.getHeaderField(HeaderFields.EVENTCATEGORY).equals("DATA_EVENT")) {
					dataEvent.setHeaderField(HeaderFields.EVENTCATEGORY,EventType.DATA_EVENT);
				}else if(dataEvent.getHeaderField(HeaderFields.EVENTCATEGORY).equals("CONTROL_EVENT")) {
					dataEvent.setHeaderField(HeaderFields.EVENTCATEGORY,EventType.CONTROL_EVENT);
				}
				continue;
			} else if(keyValues.containsKey("data")) {
				// Data objects seen before any header are logged and dropped.
				if(dataEvent==null) {
					LOGGER.error("Data object without a preceding header in file : "+fileName+", skipped");
					continue;
				}
				// Removes the marker key so it is not copied into the event data.
				keyValues.remove("data");
				OrderedMap dataMap=dataEvent.getData();
				dataMap.putAll(keyValues);
				count++;
				if(listener==null)
				{
					LOGGER.error("Error, listener NOT set!");
					throw new IOException("DataEvent listener NOT set!!");
				}
				try {
					listener.process(dataEvent);
				} catch(Exception ex)
				{
					LOGGER.error("Error while processing data event by the listener!",ex);
				}
			}
		}
		LOGGER.info("We read : "+count+" DataEvents from file : "+fileName);
	}
	
	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}
	
	public String getJsonDir() {
		return jsonDir;
	}
	
	public void setJsonDir(String jsonDir) {
		this.jsonDir = jsonDir;
	}
}
