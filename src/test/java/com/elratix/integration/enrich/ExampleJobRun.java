/*
 * Wraps JobRun to run one example with its own input and output directories, and adds JDBC helpers
 * for a database named by -Djdbc.url. The calls go in order: the constructor makes the directories
 * and switches both the JDK and the Joda default zones to UTC, input writes files, runToCompletion
 * starts the job and waits, and events or dataBy read the results. close stops the run and then
 * restores both zones.
 */
package com.elratix.integration.enrich;

import static org.junit.Assert.assertTrue;

import com.elratix.integration.JobRun;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTimeZone;

/**
 * Runs one shipped enrich2-*.xml example as Main does: input files are written to a fresh watched
 * directory (${enrich2.in.dir}), the job is started, and the JSON events its printers append to
 * ${enrich2.out.dir} are read back. The JVM zone is UTC while it runs, as the README's commands set.
 */
final class ExampleJobRun implements AutoCloseable {

    /**
     * Holds null when -Djdbc.url is not given, and every database helper here reads it.
     */
    static final String JDBC_URL = System.getProperty("jdbc.url");

    final File in;
    final File out;
    /**
     * Both zones are captured as the fields initialise, before the constructor body sets UTC, so
     * close restores the zones that were active before.
     */
    private final TimeZone previousZone = TimeZone.getDefault();
    private final DateTimeZone previousJodaZone = DateTimeZone.getDefault();
    private final JobRun run = new JobRun();

    ExampleJobRun(File root) {
        in = new File(root, "in");
        out = new File(root, "out");
        // Both directories must be newly created, so the root must not already contain in or out.
        assertTrue(in.mkdirs() && out.mkdirs());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    /** Sets db.host, db.port, db.name, db.user and db.password from -Djdbc.url. */
    static void setDatabaseSettingsFromJdbcUrl() {
        URI uri = URI.create(JDBC_URL.substring("jdbc:".length()));
        System.setProperty("db.host", uri.getHost());
        // When the URL has no port, getPort returns -1 and 3306 is used.
        System.setProperty("db.port", String.valueOf(uri.getPort() < 0 ? 3306 : uri.getPort()));
        System.setProperty("db.name", uri.getPath().substring(1));
        for (String parameter : uri.getQuery().split("&")) {
            String[] pair = parameter.split("=", 2);
            // Of the query parameters, only user and password are copied, and the rest are
            // ignored.
            if (pair[0].equals("user") || pair[0].equals("password")) {
                System.setProperty("db." + pair[0], pair[1]);
            }
        }
    }

    /**
     * Opens a new connection for each call and binds the parameters in order from index 1.
     */
    static void update(String sql, Object... parameters) throws SQLException {
        try (Connection connection = DriverManager.getConnection(JDBC_URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }

    static List<List<Object>> query(String sql, Object... parameters) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(JDBC_URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    List<Object> row = new ArrayList<>();
                    // Every column of the row is read by its 1-based index.
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        row.add(result.getObject(column));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    void input(String fileName, String... lines) throws IOException {
        Files.write(new File(in, fileName).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Starts the example and waits until the reader has consumed (renamed) every input file. */
    void runToCompletion(String example) throws InterruptedException {
        run.start(example, "enrich2.in.dir", in, "enrich2.out.dir", out);
        // The job counts as finished once every file name in the input directory ends in
        // ".processed".
        JobRun.await(() -> Arrays.stream(in.list()).allMatch(name -> name.endsWith(".processed")), "input consumed");
    }

    /** The events written to an output file, each as {"header": {...}, "data": {...}}. */
    List<Map<String, Map<String, Object>>> events(String outputFile) throws IOException {
        List<Map<String, Map<String, Object>>> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (String line : Files.readAllLines(new File(out, outputFile).toPath(), StandardCharsets.UTF_8)) {
            // Each line is taken as one event after stripping a leading "[" and a trailing ",".
            // Lines that end up empty are skipped.
            String json = line.replaceFirst("^\\[", "").replaceFirst(",$", "");
            if (!json.isEmpty()) {
                events.add(mapper.readValue(json, Map.class));
            }
        }
        return events;
    }

    /** The data of each output event, keyed by the value of keyField. */
    Map<Object, Map<String, Object>> dataBy(String keyField, String outputFile) throws IOException {
        Map<Object, Map<String, Object>> byKey = new HashMap<>();
        for (Map<String, Map<String, Object>> event : events(outputFile)) {
            // If two events share a key value, the later one in the file replaces the earlier.
            byKey.put(event.get("data").get(keyField), event.get("data"));
        }
        return byKey;
    }

    @Override
    public void close() throws InterruptedException {
        // The run is closed before the zones are restored, so the job keeps UTC until it has
        // stopped.
        run.close();
        TimeZone.setDefault(previousZone);
        DateTimeZone.setDefault(previousJodaZone);
    }
}
