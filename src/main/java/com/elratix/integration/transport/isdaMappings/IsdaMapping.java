/*
 * Loads a JSON object that maps taxonomy strings to Isda definitions, and resolves a data event to
 * its definition. An instance built from a path reads the file lazily on the first lookup. The
 * stream constructor and init load the map at once and clear initFlag, so no file read follows.
 * Lookups hand back the Isda instance held in the map itself.
 */
package com.elratix.integration.transport.isdaMappings;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elratix.integration.data.DataEvent;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IsdaMapping loads, parses and saves the isda products definitions into memory.
 *
 */

public class IsdaMapping implements Serializable {

    private final static Logger LOGGER = LogManager.getLogger(IsdaMapping.class);
    /**
     * True until a map has been loaded; while it is true, each lookup tries to read the file
     * again.
     */
    private boolean initFlag = true;

    private String pathToIsdaMappings;  // path to the JSON mapping file

    private Map<String, Isda> isdas;

    protected IsdaMapping() {
    }

    public void init(InputStreamReader inputStream) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Isda>>() {
        }.getType();
        this.isdas = gson.fromJson(inputStream, type);
        initFlag = false;
    }

    protected IsdaMapping(InputStreamReader inputStream) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Isda>>() {
        }.getType();
        this.isdas = gson.fromJson(inputStream, type);
        initFlag = false;
    }

    public IsdaMapping(String pathToIsdaMappings) {
        this.pathToIsdaMappings = pathToIsdaMappings;
    }

    private InputStreamReader createStreamFromPath(String path) {
        try {
            return new FileReader(path);
        } catch (FileNotFoundException e) {
            LOGGER.error("ISDA mapping file not found:" + e.getMessage());
        }
        return null;
    }

    public Isda getIsdaByTaxonomy(DataEvent payload) {
        if (initFlag) {
            // try-with-resources closes the reader after parsing. If the file is missing, the
            // method returns null and initFlag stays set, so the next call retries.
            try (InputStreamReader isr = createStreamFromPath(pathToIsdaMappings)) {
                if (isr == null) {
                    return null;
                }
                init(isr);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        }

        // ObjectUtils.toString turns a missing field into an empty string, so the ISDA field is
        // tried as a fallback when ISDA_TAXONOMY is absent or empty.
        String isdaTaxonomy = ObjectUtils.toString(payload.getDataField("ISDA_TAXONOMY"));
        if (Strings.isNullOrEmpty(isdaTaxonomy)) {
            isdaTaxonomy = ObjectUtils.toString(payload.getDataField("ISDA"));
        }

        if (Strings.isNullOrEmpty(isdaTaxonomy)) {
            LOGGER.error("isda field not found or empty");
        } else {
            if (isdas.containsKey(isdaTaxonomy)) {
                Isda isda = isdas.get(isdaTaxonomy);
                // Sets the key on the shared map entry, so every caller holding that instance sees
                // it; the value is the same on each call.
                isda.setIsdaTaxonomy(isdaTaxonomy);
                return isda;
            }
        }
        return null;
    }
}
