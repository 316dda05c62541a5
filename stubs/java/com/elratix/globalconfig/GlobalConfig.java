/*
 * Stand-in for the maker's shared configuration library (com.elratix.globalconfig), which is not
 * available: settings come from a properties file (the file named by -Dglobalconfig.file, else
 * GlobalConfig.properties on the classpath or in the working directory), system properties
 * overriding.
 */
package com.elratix.globalconfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class GlobalConfig {

    private static final Properties PROPERTIES = load();

    private GlobalConfig() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        String file = System.getProperty("globalconfig.file");
        try {
            InputStream in = file != null ? new FileInputStream(file)
                    : GlobalConfig.class.getClassLoader().getResourceAsStream("GlobalConfig.properties");
            if (in == null && Files.exists(Paths.get("GlobalConfig.properties"))) {
                in = new FileInputStream("GlobalConfig.properties");
            }
            if (in != null) {
                try (InputStream stream = in) {
                    properties.load(stream);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static String getProperty(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    /**
     * The key of the setting that says whether thresholds come from the rule configuration.
     */
    public static String useRcmForThresholds() {
        return "global.ca.useRcmForThresholds";
    }
}
