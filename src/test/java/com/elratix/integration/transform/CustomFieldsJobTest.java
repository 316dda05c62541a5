/*
 * Points the job at the shipped YAML mapping through a system property, then drops one JSON file
 * holding an ORDER, a TRADE and an EXEC. The three output events are checked in input order. Each
 * gets typed custom fields filled from the mapping, plus CLIENTDATA_ copies of its raw source
 * fields. The order also carries CUSTOMFIELDSXML, built from its own custom fields.
 */
package com.elratix.integration.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elratix.integration.JobRun;
import com.elratix.integration.JobRun.Dumped;
import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 4: examples/transform-custom-fields.xml with the shipped YAML, on a hand-made file. */
public class CustomFieldsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void customFieldsAreFilledFromTheYamlMapping() throws Exception {
        // Set before start so the job configuration can read it. The resource URL goes through a
        // URI so the path is a plain file path, and the property stays set for the rest of the
        // JVM.
        System.setProperty("customfields.yaml",
                new File(getClass().getResource("/examples/transform-custom-fields.yaml").toURI()).getPath());
        try (JobRun run = new JobRun().start("transform-custom-fields.xml", "in.dir", folder.getRoot())) {
            // The ORDER has isAlgo "yes", and the EXEC has "No" and a fee that is not a number.
            JobRun.drop(folder.getRoot(), "day.json", ""
                    + "{\"eventType\":\"ORDER\",\"clientOrderId\":\"O1\",\"account\":\"ACC1\",\"isAlgo\":\"yes\",\"expiry\":\"2024-03-05 17:00:00\",\"limitPrice\":\"12.5\"}\n"
                    + "{\"eventType\":\"TRADE\",\"tradeId\":\"T1\",\"venue\":\"XPAR\"}\n"
                    + "{\"eventType\":\"EXEC\",\"executionId\":\"E1\",\"fee\":\"abc\",\"isAlgo\":\"No\"}\n");
            List<Dumped> out = run.await("out", 3);
            Dumped order = out.get(0);
            assertEquals("ACC1", order.get("customSmallString07"));
            // The text "yes" is stored as "1", while the exec's "No" becomes "0" below.
            assertEquals("1", order.get("customBoolean01"));
            assertEquals("2024-03-05 17:00:00", order.get("customDate01"));
            assertEquals("ACC1", order.get("CLIENTDATA_ACCOUNT"));
            assertEquals("yes", order.get("CLIENTDATA_ISALGO"));
            // The elements keep the order smallString07, boolean01, date01, under a standard XML
            // declaration with standalone="no".
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><customFields>"
                    + "<customSmallString07>ACC1</customSmallString07><customBoolean01>1</customBoolean01>"
                    + "<customDate01>2024-03-05 17:00:00</customDate01></customFields>", order.get("CUSTOMFIELDSXML"));
            // customDouble09 is no order custom field: left out
            assertFalse(order.data.containsKey("customDouble09"));

            // the trade gets its own custom field, and the exec after it still comes out
            assertEquals("XPAR", out.get(1).get("customSmallString08"));

            Dumped exec = out.get(2);
            assertEquals("0", exec.get("customBoolean01"));
            // "abc" is no double: the field is left out, the rest stays
            assertFalse(exec.data.containsKey("customDouble01"));
            // The raw text is still copied to its CLIENTDATA_ field even though the typed field
            // was dropped.
            assertEquals("abc", exec.get("CLIENTDATA_FEE"));
        }
    }
}
