/*
 * Stand-in for the JDBM3 embedded store (org.apache.jdbm, DBMaker), whose served build fails on
 * JDK 17: opens the file named in openFile, loading the maps a previous commit wrote to it.
 */
package org.apache.jdbm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DBMaker {

    private final Path file;
    private boolean closeOnExit;

    private DBMaker(Path file) {
        this.file = file;
    }

    public static DBMaker openFile(String file) {
        return new DBMaker(Paths.get(file));
    }

    public DBMaker closeOnExit() {
        closeOnExit = true;
        return this;
    }

    public DB make() {
        FileDB db = new FileDB(file);
        if (closeOnExit) {
            Runtime.getRuntime().addShutdownHook(new Thread(db::close, "jdbm-close " + file));
        }
        return db;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class FileDB implements DB {

        private final Path file;
        private volatile Map<String, ConcurrentMap> maps = new LinkedHashMap<>();

        // Reads the whole file into memory when the store opens, with Java serialization, and
        // later reads use only that copy; JDBM3 instead keeps the maps on disk and reads entries
        // as they are needed.
        FileDB(Path file) {
            this.file = file;
            if (Files.exists(file)) {
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                    Map<String, Map> stored = (Map<String, Map>) in.readObject();
                    stored.forEach((name, map) -> maps.put(name, new ConcurrentHashMap(map)));
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read " + file, e);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }

        private Map<String, ConcurrentMap> open() {
            Map<String, ConcurrentMap> current = maps;
            if (current == null) {
                throw new IllegalStateException("The database " + file + " is closed");
            }
            return current;
        }

        @Override
        public synchronized ConcurrentMap getHashMap(String name) {
            return open().get(name);
        }

        @Override
        public synchronized ConcurrentMap createHashMap(String name) {
            ConcurrentMap map = new ConcurrentHashMap();
            open().put(name, map);
            return map;
        }

        @Override
        public synchronized void commit() {
            Map<String, Map> snapshot = new LinkedHashMap<>();
            open().forEach((name, map) -> snapshot.put(name, new LinkedHashMap(map)));
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
                    out.writeObject(snapshot);
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot commit " + file, e);
            }
        }

        /** Each commit writes the whole file afresh, so there is nothing left to compact. */
        @Override
        public synchronized void defrag(boolean sortCollections) {
            open();
        }

        @Override
        public synchronized String calculateStatistics() {
            StringBuilder sb = new StringBuilder("file ").append(file);
            try {
                sb.append(" (").append(Files.exists(file) ? Files.size(file) : 0).append(" bytes)");
            } catch (IOException e) {
                sb.append(" (size unknown: ").append(e.getMessage()).append(')');
            }
            open().forEach((name, map) -> sb.append(", map ").append(name).append(": ").append(map.size()).append(" entries"));
            return sb.toString();
        }

        @Override
        public synchronized void close() {
            maps = null;
        }
    }
}
