package com.elratix.integration.enrich;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.DataEventPushSource;
import com.elratix.integration.data.HeaderFields;
import com.elratix.redeye.infra.utils.CSVParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

/**
 * {@link MappingFileEnrichProcessor} is responsible to provide an enricher that adds a new field on to the data message based upon the contents of a mapping file.
 * <p>
 * This processor will read in a file from the specified directory with a given suffix. Each line of the file holds a 'from' value and a 'to' value.
 * <p>
 * The mapping file may be optionally required to be today's file, i.e. its name must start with the current date (yyyyMMdd) in the server's time zone. Since there may be many mapping files in the data directory, the <b>latest</b> mapping file (by modification time) is used.
 * <p>
 * If the mapping file does not include a mapping for a 'from' value that appears in a payload, then no mapping is possible.
 * <p>
 * The whole mapping file is held in memory.
 */
public class MappingFileEnrichProcessor implements DataEventProcessor, DataEventPushSource, BeanNameAware, Serializable {

    private static final Logger logger = LogManager.getLogger(MappingFileEnrichProcessor.class);

    /* Spring specific to get bean name */
    private String beanName = "UNKNOWN";

    /* Downstream listener */
    private DataEventProcessor listener;

    /* Directory to read mapping files from */
    private String dataDirectory = ".";

    private String filenameSuffix = ".DATA";


    /* Should initialisation fail if no usable mapping file can be found */
    private boolean requireMappingData = true;

    private boolean requireTodaysFile = false;

    private boolean requireEnrichment = false;

    private Character delimiter = ',';

    private Map<String, String> mappingFile = new HashMap<String, String>();

    /* Parser for the lines of the mapping file */
    private CSVParser parser;

    /* If a failure occurs, send the same data event to this listener */
    private DataEventProcessor failurelogger;

    private String fromField;
    private String toField;

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void setListener(DataEventProcessor listener) {
        this.listener = listener;
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public void setFilenameSuffix(String filenameSuffix) {
        this.filenameSuffix = filenameSuffix;
    }

    public void setRequireMappingData(boolean requireMappingData) {
        this.requireMappingData = requireMappingData;
    }

    public void setRequireEnrichment(boolean requireEnrichment) {
        this.requireEnrichment = requireEnrichment;
    }

    public void setRequireTodaysFile(boolean requireTodaysFile) {
        this.requireTodaysFile = requireTodaysFile;
    }

    public void setDelimiter(Character delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * During the initialisation phase, read in the mapping file from the given directory. Only the most recent suffix data file will be read.
     *
     * @throws java.lang.IllegalArgumentException
     */
    public void init() {

        // Both field names are checked before any file is read, so a misconfigured bean fails at
        // startup instead of on the first event.
        if (fromField == null || toField == null) {
            throw new IllegalArgumentException(beanName + " cannot map without from field " + fromField + " and to field " + toField + " being set.");
        }

        parser = new CSVParser(delimiter);
        File dir = new File(dataDirectory);
        // listFiles returns null when the directory is missing or unreadable. That case is handled
        // below the same way as finding no matching files.
        File[] allPendingFiles = dir.listFiles((File dir1, String filename) -> {
            if (filename.endsWith(filenameSuffix)) {
                return true;
            }
            return false;
        });

        if (allPendingFiles == null || allPendingFiles.length == 0) {
            if (requireMappingData) {
                throw new IllegalArgumentException(beanName + " cannot find any mapping files in directory " + dataDirectory +
                        " with suffix " + filenameSuffix + " and the configuration requires them");
            } else {
                logger.warn("Cannot find any mapping files in directory " + dataDirectory + " with suffix " + filenameSuffix + " - No mapping will be carried out");
                return;
            }
        }

        /* Take the most recent file */
        Arrays.sort(allPendingFiles, new Comparator<File>() {
            // Sorts by modification time, newest first, so index 0 is the newest file. Ties keep
            // the unspecified listing order.
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        File latestFile = allPendingFiles[0];
        String latestFileName = latestFile.getName();
        String today = getTodayISODate();

        // Only the newest file is checked, so an older file carrying today's prefix is never
        // considered. The prefix is yyyyMMdd in the JVM default time zone.
        if (!latestFileName.startsWith(today) && requireTodaysFile) {
            throw new IllegalArgumentException(beanName + " cannot find todays file in directory " + dataDirectory +
                    " with suffix " + filenameSuffix + " and the configuration will not allow operation without todays file");
        }

        try (FileInputStream in = new FileInputStream(latestFile)) {

            logger.info(String.format("Reading account mappings from file %s", latestFile.getCanonicalFile().getName()));
            // Decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            int counter = 0;
            /* Read File Line By Line */
            while ((strLine = br.readLine()) != null) {
                List<String> fields = parser.parse(strLine);
                // Lines that do not split into exactly two fields are skipped and are not counted.
                if (fields.size() != 2) {
                    logger.warn("Ignoring line value '" + strLine + "'");
                    continue;
                }

                logger.warn(beanName + " read mapping from '" + fields.get(0) + "' to '" + fields.get(1) + "'");
                // A repeated 'from' value keeps the last mapping read.
                mappingFile.put(fields.get(0), fields.get(1));
                counter++;
            }

            logger.info(beanName + " now has " + counter + " mappings defined");

        } catch (Exception e) {
            // Without requireMappingData the failure is logged, and any mappings read before it
            // stay in use.
            if (requireMappingData) {
                throw new IllegalArgumentException(beanName + " was unable to complete processing of mapping file " + latestFileName +
                        " and the configuration does not allow operation without a valid file", e);
            }
            logger.warn(beanName + " was unable to complete processing of mapping file " + latestFileName +
                    " - " + mappingFile.size() + " mappings are in use", e);
        }
    }

    private String getTodayISODate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(new Date());
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public void setToField(String toField) {
        this.toField = toField;
    }

    /**
     * Returns false when the event was rejected. Returns true without forwarding when no listener
     * is set.
     */
    @Override
    public boolean process(DataEvent payload) throws Exception {
        Optional<DataEvent> res = processEvent(payload);
        if (res.isPresent()) {
            if (listener != null) {
                return listener.process(res.get());
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public Optional<DataEvent> processEvent(DataEvent payload) throws Exception {

        // Keys are compared with the field value's toString, so the file text must match that form
        // exactly.
        Object fromValue = payload.getDataField(fromField);
        // A rejected event gets LAST_EXCEPTION set and goes to the failure logger, if one is set.
        // It never reaches the main listener.
        if (fromValue == null && requireEnrichment) {
            String failMessage = beanName + " cannot enrich data, field " + fromField + " is not set and this configuration requires all messages to be enriched.";
            logger.info(failMessage);
            payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failMessage);
            if (failurelogger != null) {
                failurelogger.process(payload);
            }
            return Optional.empty();
        }

        // When enrichment is optional, a missing 'from' value, or one with no mapping, passes
        // through unchanged.
        if (fromValue != null) {
            String toValue = mappingFile.get(fromValue.toString());
            if (toValue == null) {
                if (requireEnrichment) {
                    String failMessage = "No " + beanName + " mapping defined for value " + fromValue + " and the configuration requires one to exist";
                    logger.info(failMessage);
                    payload.setHeaderField(HeaderFields.LAST_EXCEPTION, failMessage);
                    if (failurelogger != null) {
                        failurelogger.process(payload);
                    }
                    return Optional.empty();
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug("No " + beanName + " mapping defined for value " + fromValue);
                }
            } else {
                payload.setDataField(toField, toValue);
            }
        }

        return Optional.of(payload);
    }

    public void setFailurelogger(DataEventProcessor failurelogger) {
        this.failurelogger = failurelogger;
    }

}
