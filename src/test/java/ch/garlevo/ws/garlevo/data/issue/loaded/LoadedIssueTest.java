/*
 * Tests the reading cursor of LoadedIssue, moving by article and by section. The issue is stored
 * first because the selected index is read from AccessDatabase. Each jump returns true when it
 * moved and false at either end or on an empty article list.
 */
package ch.garlevo.ws.garlevo.data.issue.loaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.db.AccessDatabase;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;

public class LoadedIssueTest extends AppTest {

    /** Sections A (a0, a1), B (b0) and C (c0, c1), stored as a loaded issue. */
    private static LoadedIssue issue() throws Exception {
        // The section is the first letter of the title in upper case, so a0 and a1 fall under A,
        // b0 under B, and c0 and c1 under C.
        ArrayList<Article> articles = new ArrayList<>();
        for (String title : new String[]{"a0", "a1", "b0", "c0", "c1"}) {
            articles.add(new Article(title.substring(0, 1).toUpperCase(), title, "<p>" + title + "</p>", Locale.GERMAN, null, null, null, null));
        }
        LoadedIssue issue = new LoadedIssue("ts", "2026-12-10", null, null, "Tages-Wunsch", null, articles);
        // Stored before use, because the selection is kept per issue in the database, and
        // setSelectedArticleIndexForLoadedIssue in the third test writes to this row.
        AccessDatabase.getInstance().addLoadedIssue(issue);
        return issue;
    }

    private static String selected(LoadedIssue issue) {
        return issue.getSelectedArticle().getTitle();
    }

    @Test
    public void movesByArticleAndStopsAtTheEnds() throws Exception {
        LoadedIssue issue = issue();
        assertEquals("a0", selected(issue));
        // At the first article there is nothing before it, so the jump returns false.
        assertFalse(issue.jumpToPreviousArticle());

        assertTrue(issue.jumpToNextArticle());
        assertEquals("a1", selected(issue));
        // Index 4 is c1, the last article, so the next jump fails and a jump back lands on c0.
        assertTrue(issue.jumpToArticle(issue.getArticleList().get(4)));
        assertFalse(issue.jumpToNextArticle());
        assertTrue(issue.jumpToPreviousArticle());
        assertEquals("c0", selected(issue));
    }

    @Test
    public void movesBySectionToTheFirstArticleOfTheNextOrPreviousSection() throws Exception {
        LoadedIssue issue = issue();
        // From section A there is no earlier section.
        assertFalse(issue.jumpToPreviousSection());

        assertTrue(issue.jumpToNextSection());
        assertEquals("b0", selected(issue));
        assertTrue(issue.jumpToNextSection());
        assertEquals("c0", selected(issue));
        assertFalse(issue.jumpToNextSection());

        // This moves from c0 to c1, so the following previous-section jump starts inside C and
        // goes to the start of B, not back to the start of C.
        issue.jumpToNextArticle();
        assertTrue(issue.jumpToPreviousSection());
        assertEquals("b0", selected(issue));
        assertTrue(issue.jumpToPreviousSection());
        assertEquals("a0", selected(issue));
    }

    @Test
    public void withoutAValidSelectionStartsAtTheFirstArticle() throws Exception {
        LoadedIssue issue = issue();
        // 99 is past the five articles; the issue falls back to a0 and moves on from there as
        // usual.
        AccessDatabase.getInstance().setSelectedArticleIndexForLoadedIssue(issue, 99);
        assertEquals("a0", selected(issue));
        assertTrue(issue.jumpToNextArticle());
        assertEquals("a1", selected(issue));

        // Never stored and without articles: getSelectedArticle gives null and every jump returns
        // false.
        LoadedIssue empty = new LoadedIssue("lq", "2026-12-10", null, null, "La Quotidienne", null, new ArrayList<>());
        assertNull(empty.getSelectedArticle());
        assertFalse(empty.jumpToNextArticle());
        assertFalse(empty.jumpToNextSection());
        assertFalse(empty.jumpToPreviousSection());
    }
}
