/*
 * Stand-in for the JDBM3 embedded store (org.apache.jdbm, DB), whose served build fails on JDK 17:
 * named hash maps held in memory and written to one file on commit.
 */
package org.apache.jdbm;

import java.util.concurrent.ConcurrentMap;

@SuppressWarnings("rawtypes")
public interface DB {

    /** The map stored under this name, or null if none was created. */
    ConcurrentMap getHashMap(String name);

    /** Creates an empty map under this name, replacing any map of that name. */
    ConcurrentMap createHashMap(String name);

    /** Writes every named map to the file, replacing its previous content in one step. */
    void commit();

    void defrag(boolean sortCollections);

    /** The names and sizes of the maps and the size of the file. */
    String calculateStatistics();

    /** Closes without commit: changes since the last commit are not written. */
    void close();
}
