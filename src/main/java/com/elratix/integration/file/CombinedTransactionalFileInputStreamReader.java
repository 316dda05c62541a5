/*
 * Polls a watched directory on its own thread and decodes each new file into DataEvents, oldest
 * modification time first. A decoder is picked for each file by matching the file name against the
 * regex keys of the decoder map, or else the single configured decoder is used. Each decoded event
 * is stamped with the file name, opened as a transaction unless it is a control event, and routed
 * through process. Data events go to the listener, and START_OF_DAY and END_OF_DAY events also
 * rename every file read so far. A read file stays in pendingFiles, skipped by later polls, until
 * that rename.
 */
package com.elratix.integration.file;

import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventConstants;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.DataEventStreamPullSource;
import com.elratix.integration.data.DataFields;
import com.elratix.integration.data.EventType;
import com.elratix.integration.data.HeaderFields;
import com.elratix.integration.persistence.DataEventTransactionManager;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

/**
 * File Input Stream Reader expects to receive both data events and control events in the form expected by those classes,
 * and will expect a control event to describe what needs doing with the file.
 * The granularity of file processing is controlled by the content of the data (i.e. start, data Events, end)
 * and can be regarded as a series of atomic data load events.
 */
public class CombinedTransactionalFileInputStreamReader implements DataEventProcessor, FileBasedSource, DataEventPushSource, BeanNameAware, Runnable {
	Logger logger = LogManager.getLogger(CombinedTransactionalFileInputStreamReader.class);
	
	/**
	 * fileFilter is a regex that must match the whole bare file name; bare names are joined to
	 * watchedDirectory with the platform separator.
	 */
	private String fileFilter, watchedDirectory;
	private DataEventProcessor listener = this;
	/** decoders keyed by a regex on the file id; the first matching entry converts the file into DataEvents */
	private Map<String, DataEventStreamPullSource> streamDecoderMap;
	/** this is the object which will convert the file data into a DataEvent */
	private DataEventStreamPullSource streamDecoder;
		
	private String name;
	private Thread t = null;
	/**
	 * Names ending in this suffix are never picked up, and a commit renames a file to its name
	 * plus a dot, the current milliseconds and this suffix.
	 */
	private String doneSuffix = ".processed";
	private DataEventTransactionManager transactionManager;
	/**
	 * Pause after each failed rename of a committed file; the rename is retried until it succeeds.
	 */
	private long commitRetryInterval = 100; //ms
	private long pollPeriodMS = 10000L;
	/**
	 * Files already consumed but not yet renamed. A file is added before it is read, so one that
	 * failed to read, had no decoder or vanished still stays here until the next commit. File
	 * equality is by path.
	 */
	private HashSet<File> pendingFiles = new HashSet<>();
	/**
	 * True leaves transaction commits to a downstream window and renames files only on
	 * START_OF_DAY or END_OF_DAY. False commits each data event after processing and renames files
	 * as soon as each is read.
	 */
	private boolean usesDownstreamBatchWindow = true;

	public void setUsesDownstreamBatchWindow(boolean isBatched) {
		this.usesDownstreamBatchWindow = isBatched;
	}
	
	public void setCommitRetryInterval(long commitRetryInterval) {
		this.commitRetryInterval = commitRetryInterval;
	}
	
	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setDoneSuffix(String doneSuffix) {
		this.doneSuffix = doneSuffix;
	}
	
	public void setWatchedDirectory(String watchedDirectory) {
		this.watchedDirectory = watchedDirectory;
	}

	@Override
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}
	
	public void setStreamDecoderMap(Map<String, DataEventStreamPullSource> streamDecoderMap) {
		this.streamDecoderMap = streamDecoderMap;
	}
	
	public void setTransactionManager(DataEventTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setStreamDecoder(DataEventStreamPullSource streamDecoder) {
		this.streamDecoder = streamDecoder;
	}

	public void setPollPeriodMS(long pollPeriodMS) {
		this.pollPeriodMS = pollPeriodMS;
	}

	public void init() throws Exception {
		// At least one of the decoder map or the single decoder is required, otherwise startup
		// fails.
		if (streamDecoderMap == null && streamDecoder == null) {
			logger.fatal("No converter was configured for CombinedTransactionalFileInputStreamReader - cannot continue");
			throw new RuntimeException("No converter was configured for CombinedTransactionalFileInputStreamReader - cannot continue");
		}

		logger.info("Will watch directory '" + watchedDirectory + "' for new files matching regex " + fileFilter);
		if (usesDownstreamBatchWindow == false) {
			logger.info("This component will commit its own events.");
		} else {
			logger.info("This component has delegated event commits to a downstream window - please ensure it shares the same transaction manager.");
		}
		logger.info("Starting new " + name + " thread...");
		// The bean name given through setBeanName becomes the thread name.
		t = new Thread(this, name);
		t.start();
		
		logger.info("CombinedTransactionalFileInputStreamReader service init complete");
	}

	@Override
	public void run() {
		// Only an interrupt during the sleep ends the loop with a log line; an unchecked exception
		// from a poll leaves run and ends the thread.
		try {
			while(true) {
				processOutstandingFiles();		
				Thread.sleep(pollPeriodMS);
			}
		} catch (InterruptedException e) {
			logger.info("CombinedTransactionalFileInputStreamReader: " + name + " exiting thread due to interrupt.");
		} 
	}


	private void processOutstandingFiles() {
		File dir = new File(watchedDirectory);
		// The done-suffix test runs first, so processed files are ignored even when they match the
		// filter.
		File[] allPendingFiles = dir.listFiles(new FilenameFilter() {
		    @Override
			public boolean accept(File dir, String filename) {
		    	if (filename.endsWith(doneSuffix)) {
		    		logger.info("ENQUEUE: Ignoring processed file " + filename);
		    		return false;
		    	}
		    	if (!filename.matches(fileFilter)) {
		    		logger.info("ENQUEUE: Ignoring unknown file '" + filename + "' as it does not match the filter " + fileFilter);
		    		return false;
		    	}
		        return true;
		    }
		});
		
		// listFiles returns null when the path is not a readable directory, and then this poll
		// does nothing.
		if (allPendingFiles == null) return;
		
		// Oldest first, so files are read in arrival order: start of day, then data, then end of
		// day. Files with equal timestamps keep their listing order.
		Arrays.sort(allPendingFiles, new Comparator<File>()   
		{  
			@Override
			public int compare(File f1, File f2)  
			{  
				//Ascending order  
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());  
			}  
		});
		
		
		for (File f:allPendingFiles) {
			if (pendingFiles.contains(f)) {
				logger.info("ENQUEUE: " + name + " -------------- File '" + f.getName() + "' was already processed, awaiting commit ");
				continue;
			}
			
			logger.info("ENQUEUE: " + name + " -------------- Now processing'" + f.getName() + "' as it matches the filter " + fileFilter);
			// Marked pending before reading, so a failed or skipped read is not retried on later
			// polls.
			pendingFiles.add(f);
			consumeFile(f.getName());
			// Without a batch window, every pending file is renamed right after this file is read,
			// not just this one.
			if (usesDownstreamBatchWindow == false) {
				logger.info("ENQUEUE: " + name + " Committed file '" + f.getName() + "' as processing is complete, and we are not operating a batch window, so clients will have already received the data.");
				commitPendingFiles();
			}
			logger.info("ENQUEUE: " + name + " -------------- Processed " + f.getName());
				
		}
		logger.info("ENQUEUE: " + name + " done.");
	}

	/**
	 * @param filename name of file to process - expected to be in watchedDirectory. Must NOT be the full path.
	 */
	private void consumeFile(String filename) {
		String fullPathFilename = watchedDirectory + File.separator + filename;

		File inputFile = new File(fullPathFilename);
		// The file vanished between listing and reading. It stays in pendingFiles, and the next
		// commit skips it with a warning and drops it.
		if (inputFile.exists() == false) {
			logger.warn("File " + filename + " generated a create event, but now cannot be found on disk. If the file arrived at during startup just after the monitor thread was started, but before the initial dequeue started, then this is a valid scenario, and the data will be processed normally. However this should happen only rarely, as for a local disk the window is likely to be only few millisconds (i.e. the time to stat the filesystem). Network file operations may take longer. If you see this message often, or at times other than startup, you should investigate further. Perhaps another instance of the process is picking up the files? Perhaps the file create process (ftp/scp/etc) is not behaving correctly. ");
			return;
		}

		try (FileReader reader = new FileReader(inputFile)) {
			logger.info(name + "Processing new file " + fullPathFilename + " as it matches the filter " + fileFilter);

			String fileId = getFileId(inputFile);
			
			// With a map, the shared streamDecoder field is reset and chosen again for every file,
			// so a decoder set through setStreamDecoder is overwritten.
			if (streamDecoderMap != null) {
				streamDecoder = null;
				// the first matching key selects the decoder
				for (String processorKey : streamDecoderMap.keySet()) {
					if (fileId != null && fileId.toString().matches(processorKey)) {
						streamDecoder = streamDecoderMap.get(processorKey);
						break;
					}
				}
				
				// An unmatched file is not read, but it is already in pendingFiles and will be
				// renamed at the next commit.
				if (streamDecoder == null) {
					logger.error("Could not find a matching entry for " + fileId + " in the stream decoder map so it will be ignored - if you wish to use a default, then place a catchall wildcard like .* at the bottom of the list.");
					return;
				}
			}

			// One decoder instance is reused across files and is pointed at the new reader here.
			// getNextData fills the given event and returns false once the data ends.
			streamDecoder.setDataSource(reader);

			DataEvent data = new DataEvent();
			while (streamDecoder.getNextData(data)) {
				// Sets ORIGINATOR_ID and SOURCE_DESCRIPTION to the file name and counts the event
				// as read for this file in FileTransactionMonitor.
				addFileNameInformation(data, filename);

				boolean isControlMessage = false;
				// A control event is recognised by its EVENTCATEGORY text equalling CONTROL_EVENT,
				// ignoring case.
				if (data.getHeaderField(HeaderFields.EVENTCATEGORY) != null && data.getHeaderField(HeaderFields.EVENTCATEGORY).toString().equalsIgnoreCase(EventType.CONTROL_EVENT.toString())) {
					isControlMessage = true;
				}

				// Control events bypass startTransaction, and a data event for which
				// startTransaction returns false is dropped unprocessed.
				if (isControlMessage || transactionManager.startTransaction(data)) {
					Object thisEventType = data.getHeaderField(HeaderFields.EVENTCATEGORY);
					// No category means a plain data record from the file, marked live. A category
					// given as text is turned into the EventType enum that process switches on; an
					// unknown name throws and ends reading of the file.
					if (thisEventType == null) {
						// this thread will be initiating the flow.
						data.setHeaderField(HeaderFields.PROCESSING_STATE, DataEventConstants.PROCESSING_LIVE);
						data.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.DATA_EVENT);
					} else {
						data.setHeaderField(HeaderFields.EVENTCATEGORY, EventType.valueOf(thisEventType.toString()));
					}


					process(data);

					if (!isControlMessage && usesDownstreamBatchWindow == false) {
						// we only need to commit non-control messages - as pre and post events are processed by the EOD/SOD/not-a-business-day procedure as appropriate
						transactionManager.commitTransaction(data);
					}
				}

				// A fresh event for each record, so an event already handed on is not refilled by
				// the decoder.
				data = new DataEvent();
				data.setHeaderField(HeaderFields.ORIGINATOR_ID, fileId);
			}
		} catch (Exception ex) {
			logger.error("Caught an exception processing input file " + fullPathFilename + " - some entries may not be processed. To retry, manually rename the file to the original name after fixing problems WITHOUT altering the overall order. Entries already processed will not be resent.");
			ex.printStackTrace();
		}
	}

	/**
	 * Renames each pending file inside the watched directory, for example trades.csv to
	 * trades.csv.123.processed where 123 is the current milliseconds, then empties the set.
	 */
	private void commitPendingFiles() {
		if (pendingFiles == null || pendingFiles.isEmpty()) {
			logger.info("No pending files to commit");
			return;
		}

		for (File pendingFile : pendingFiles) {
			// move the input file to another name to show it has been processed
			String filename = pendingFile.getName();
			String fullPathFilename = watchedDirectory + File.separator + filename;
			String doneFilename = watchedDirectory + File.separator + filename + "." + System.currentTimeMillis() + doneSuffix;

			File inputFile = new File(fullPathFilename);
			if (inputFile.exists() == false) {
				logger.warn("File " + filename + " generated at least one create event, but now cannot be found on disk. This is potentially a serious error, since nothing else should be touching these files during processing." +
						"Perhaps another instance of the process is picking up the files? Perhaps the file create process (ftp/scp/etc) is not behaving correctly. ");
				continue;
			}

			File doneFile = new File(doneFilename);

			boolean fileCommitted = false;
			// Retries with the same target name until the move succeeds, pausing
			// commitRetryInterval after each failure; the calling thread blocks until then.
			while (fileCommitted == false) {
				try {
					FileUtils.moveFile(inputFile, doneFile);
					fileCommitted = true;
				} catch (IOException e) {
					logger.error("Caught an exception committing input file " + fullPathFilename + " to target file " + doneFilename + " - will retry in " + commitRetryInterval + " ms since we cannot continue until this operation completes - please check another instance is not running.");
					e.printStackTrace();
				}

				if (fileCommitted == false) {
					// only sleep if an exception above occurred.
					try {
						Thread.sleep(commitRetryInterval);
					} catch (InterruptedException e) {
						logger.info("Thread interrupted - returning");
						// Returns before the set is cleared, so files already renamed stay listed
						// and will hit the missing-file warning on the next commit.
						return;
					}
				}
			}
		}
		pendingFiles.clear();
	}
	/**
	 * provide the logic to locate the business ID - currently the file name
	 */

	private String getFileId(File inputFile) {
		return inputFile.getName();
	}

	/**
	 * synchronize the process method to prevent multiple threads consuming events from files out of order.
	 */
	@Override
	public synchronized boolean process(DataEvent payload) throws Exception {
		// EVENTCATEGORY must already hold an EventType object, as consumeFile sets it. Control
		// kinds other than the three handled below are neither forwarded nor acted on.
		EventType thisEvent = (EventType) payload.getHeaderField(HeaderFields.EVENTCATEGORY);
		switch (thisEvent) {
		case DATA_EVENT:
			listener.process(payload);
			break;

		case CONTROL_EVENT:
			// The control kind comes from the EVENTTYPE data field, converted by name to
			// ControlEventTypeEnum.
			ControlEventTypeEnum ce = ControlEventTypeEnum.valueOf(payload.getDataField(DataFields.EVENTTYPE.name()).toString());
			switch (ce) {
			case NOT_A_BUSINESS_DAY:
				//add in the event
				listener.process(payload);
				break;
			// The file carrying this event is already in pendingFiles, so the commit afterwards
			// renames it too while its reader is still open.
			case START_OF_DAY:
				logger.info("got START OF DAY event.");
				processStartOfDay();
				//add in the event
				listener.process(payload);
				//commit the pending files
				commitStartOfDay();
				break;
			case END_OF_DAY:
				logger.info("got END OF DAY event - processing files");
				//add in the event
				listener.process(payload);
				//commit the pending files
				commitPendingFiles();
				break;
			default:
				break;
			}
			break;

		default:
			throw new UnsupportedOperationException("Cannot handle an event of type " + thisEvent);
		}
		return true;
	}

	/**
	 * Renames every file read so far, which at this point includes the start-of-day file itself.
	 */
	private void commitStartOfDay() {
		// In this use case we want to finish processing only pre-SOD files at this point.
		// Subsequent Data files will appear and be processed as soon as the enqueue method is entered again
		commitPendingFiles();
	}

	/**
	 * Calls startOfDay on the transaction manager, then checks pendingFiles. More than one entry
	 * means files besides the one carrying this event were read but not renamed. With a batch
	 * window the JVM then exits with status -1; without one the files are only logged.
	 */
	private void processStartOfDay() {
		transactionManager.startOfDay();

		if (pendingFiles.size() > 1) {
			logger.warn("The following files seem to have been processed, but not committed:");
			for (File file : pendingFiles) {
				logger.warn("Uncommitted file: '" + file.getName() + "'");
			}

			if (usesDownstreamBatchWindow) {
				logger.fatal("There are pending data files which have not been processed, and we have been asked to perform a Start of Day procedure. This would potentially result in the loss of data in the batch window.");
				logger.fatal("We will now exit to allow manual resolution. Please ensure files are placed in the directory in order, so that their file timestamps are in the correct order for their processing (i.e. SOD, data files, EOD)");
				System.exit(-1);
			}
		}
	}

	/**
	 * The bean name names the polling thread and appears in its log lines.
	 */
	public void setBeanName(String beanName) {
		this.name = beanName;
	}

}
