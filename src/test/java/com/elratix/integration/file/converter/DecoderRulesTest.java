/*
 * Feeds in-memory text to the tokenized and flat JSON stream decoders and checks the events they
 * pull one at a time with getNextData, which returns false once the input is exhausted.
 */
package com.elratix.integration.file.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.HeaderFields;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import org.junit.Test;

public class DecoderRulesTest {

    private static InputStreamReader reader(String text) {
        return new InputStreamReader(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    public void tokenizedColumnsByLetterQuotesEmptyValuesAndShortLines() throws Exception {
        TokenizedStreamPullSource decoder = new TokenizedStreamPullSource();
        decoder.setDelimiterExpression("|");
        decoder.setOmitEmptyFields(true);
        decoder.setTreatAsNull("N/A");
        // Each name binds a column letter to a field, upper-cased in the event: column A becomes
        // ID, C becomes NAME and D becomes QTY. The unnamed column B is dropped.
        decoder.setInputFieldNames(new String[] {"C=Name", "A=Id", "D=Qty"});
        // Line one quotes a value containing the delimiter, line two holds the null marker N/A,
        // and line three ends after column B.
        decoder.setDataSource(reader("1|skip|\"x|y\"|5\n2|skip|N/A|7\n3|skip\n"));

        DataEvent event = new DataEvent();
        assertTrue(decoder.getNextData(event));
        // The quoted value keeps its inner bar and loses its quotes, while the raw-data header
        // keeps the line exactly as read.
        assertEquals("{ID=1, NAME=x|y, QTY=5}", event.getData().toString());
        assertEquals("1|skip|\"x|y\"|5", event.getHeaderField(HeaderFields.ORIGINATOR_RAW_DATA));
        event = new DataEvent();
        assertTrue(decoder.getNextData(event));
        // N/A becomes null, and with empty fields omitted, NAME is absent.
        assertEquals("{ID=2, QTY=7}", event.getData().toString());
        event = new DataEvent();
        assertTrue(decoder.getNextData(event));
        // Columns missing from a short line are left out rather than causing a failure.
        assertEquals("{ID=3}", event.getData().toString());
        assertFalse(decoder.getNextData(new DataEvent()));
    }

    @Test
    public void flatJsonNullExpressionAndHeaderFieldsThatAreNoHeader() throws Exception {
        FlatJsonStreamPullSource decoder = new FlatJsonStreamPullSource();
        // EventCategory matches the EVENTCATEGORY header field despite its case and moves to the
        // header. DESK, despite being listed, stays in the data.
        decoder.setHeaderFields(Arrays.asList("EVENTCATEGORY", "DESK"));
        decoder.setTreatValueExpressionAsNull("0000-00-00");
        // Only a space separates the two objects. The state value equals the null expression, so
        // it is dropped.
        decoder.setDataSource(reader("{\"id\":\"1\",\"state\":\"0000-00-00\",\"EventCategory\":\"CONTROL_EVENT\",\"desk\":\"A\"} {\"id\":2}"));

        DataEvent event = new DataEvent();
        assertTrue(decoder.getNextData(event));
        assertEquals("{ID=1, DESK=A}", event.getData().toString());
        assertEquals("CONTROL_EVENT", event.getHeaderField(HeaderFields.EVENTCATEGORY));
        event = new DataEvent();
        assertTrue(decoder.getNextData(event));
        assertEquals("{ID=2}", event.getData().toString());
        assertFalse(decoder.getNextData(new DataEvent()));
    }
}
