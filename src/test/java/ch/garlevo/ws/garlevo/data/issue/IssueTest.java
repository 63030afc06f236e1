/*
 * Checks how Issue reads its strings. An ISO publication date is required, while a last update
 * that is unreadable or empty is accepted and treated as absent.
 */
package ch.garlevo.ws.garlevo.data.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;

public class IssueTest {

    @Test
    public void parsesThePublicationDateAndTheLastUpdate() throws Exception {
        // With the offset +01:00, 09:30 local time is 08:30 UTC, which is the instant that
        // getLastUpdate must return.
        Issue issue = new Issue("ts", "2026-12-10", "Wochenende", "2026-12-10 09:30+01:00");

        assertEquals("2026-12-10", issue.getPublicationDateInIsoFormat());
        assertTrue(issue.hasLastUpdate());
        assertEquals(Date.from(Instant.parse("2026-12-10T08:30:00Z")), issue.getLastUpdate());
        // Equality ignores the name and the last update but not the publication code.
        assertEquals(issue, new Issue("ts", "2026-12-10", null, null));
        assertFalse(issue.equals(new Issue("lq", "2026-12-10", null, null)));
    }

    @Test(expected = ParseException.class)
    public void rejectsAPublicationDateInAnotherFormat() throws Exception {
        new Issue("ts", "10.12.2026", null, null);
    }

    @Test
    public void keepsAnIssueWithoutAUsableLastUpdate() throws Exception {
        Issue issue = new Issue("ts", "2026-12-10", null, "gestern");

        assertFalse(issue.hasLastUpdate());
        // Without a last update the formatted form is an empty string, not null.
        assertEquals("", issue.getLastUpdateInCustomFormat());
        assertFalse(new Issue("ts", "2026-12-10", null, "").hasLastUpdate());
    }
}
