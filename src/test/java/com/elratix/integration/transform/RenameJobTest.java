/*
 * Runs the rename job on a CSV whose header mixes plain columns with CLIENTDATA_ columns in varied
 * case. Each row becomes one event. acct and Px are renamed to ACCOUNT and PRICE. Client-data
 * columns with a value are gathered into parallel name and value lists, with the prefix stripped.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.util.List;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: examples/transform-rename.xml on a hand-made CSV file. */
public class RenameJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysAreRenamedAndClientDataGathered() throws Exception {
        // Created without start so the file can be written first, and start is then called on the
        // same object.
        try (JobRun run = new JobRun()) {
            // the watched-directory source sees files that are there at its start, or written in place
            JobRun.drop(folder.getRoot(), "clients.csv", "acct,Px,CLIENTDATA_DESK,clientdata_region,CLIENTDATA_NONE\nX,10,D1,EU,\nY,11,,,Z\n");
            run.start("transform-rename.xml", "in.dir", folder.getRoot());
            List<Dumped> out = run.await("out", 2);
            Dumped x = out.get(0);
            // Sorting with TreeSet puts upper-case keys before lower-case ones. X's
            // CLIENTDATA_NONE is absent because it is empty, and acct and Px are gone after the
            // rename.
            assertEquals("[ACCOUNT, CLIENTDATA_DESK, ClientDataFieldNames, ClientDataFieldValues, PRICE, clientdata_region]",
                    new TreeSet<>(x.data.keySet()).toString());
            assertEquals("X", x.get("ACCOUNT"));
            assertEquals("10", x.get("PRICE"));
            // The prefix is stripped whatever its case ("clientdata_region" becomes "region"), and
            // the rest keeps its case. Names and values line up by position.
            assertEquals("[DESK, region]", x.get("ClientDataFieldNames"));
            assertEquals("[D1, EU]", x.get("ClientDataFieldValues"));
            // For Y, DESK and region are empty, so only NONE=Z is gathered.
            assertEquals("[NONE]", out.get(1).get("ClientDataFieldNames"));
            assertEquals("[Z]", out.get(1).get("ClientDataFieldValues"));
        }
    }
}
