/*
 * Tests AccessDatabase through its singleton, which AppTest drops after every test. It covers
 * search within a loaded issue, the order and filtering of the loaded issue list, and what storing
 * the same issue again keeps or replaces.
 */
package ch.garlevo.ws.garlevo.db;

import static org.junit.Assert.assertEquals;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class AccessDatabaseTest extends AppTest {

    /**
     * JUnit builds a new test instance for each test method, so this lookup runs after the
     * previous test's teardown has dropped the old singleton.
     */
    private final AccessDatabase database = AccessDatabase.getInstance();

    /**
     * Every issue built here has null in the two date-related slots and in the last slot. The
     * articles are copied into a mutable ArrayList.
     */
    static LoadedIssue issue(String code, String date, String name, Article... articles) throws Exception {
        return new LoadedIssue(code, date, null, null, name, null, new ArrayList<>(Arrays.asList(articles)));
    }

    static Article article(String title, String author, String lead, String content) {
        return new Article("Inland", title, content, Locale.GERMAN, author, null, null, lead);
    }

    /**
     * The search term is passed to getLoadedIssue. The other tests pass null there and get every
     * article back.
     */
    private List<String> titlesFound(String searchTerm) {
        List<String> titles = new ArrayList<>();
        for (Article article : database.getLoadedIssue("ts", "2026-12-10", searchTerm).getArticleList()) {
            titles.add(article.getTitle());
        }
        return titles;
    }

    @Test
    public void searchNeedsEveryTermInOneColumnAndTakesPercentLiterally() throws Exception {
        database.addLoadedIssue(issue("ts", "2026-12-10", "Tages-Wunsch",
                article("Velo und Bahn", null, null, "<p>Verkehr</p>"),
                article("Velo", "Bahnhofvorstand", null, "<p>Verkehr</p>"),
                article("Rabatt", null, "Heute 50% billiger", "<p>Laden</p>"),
                article("Umfrage", null, null, "<p>50 Prozent sind dafür</p>")));

        // Both words must appear, ignoring case, in the same column. "Velo und Bahn" has both in
        // its title. The article "Velo" has "Bahn" only in its author "Bahnhofvorstand", so the
        // words are split across columns and that article is left out.
        assertEquals(List.of("Velo und Bahn"), titlesFound("velo bahn"));
        // A term matches inside a word, here within the author.
        assertEquals(List.of("Velo"), titlesFound("Bahnhof"));
        // "%" is matched as a plain character, so only the lead containing "50%" matches, and the
        // content "50 Prozent" does not.
        assertEquals(List.of("Rabatt"), titlesFound("50%"));
        assertEquals(List.of("Umfrage"), titlesFound("Prozent"));
        // An empty term filters nothing, so all four articles come back.
        assertEquals(4, titlesFound("").size());
    }

    @Test
    public void listsLoadedIssuesNewestFirstThenByNameWithoutSearchResults() throws Exception {
        Article article = article("Titel", null, null, "<p>Text</p>");
        database.addLoadedIssue(issue("ts", "2026-12-10", "Tages-Wunsch", article));
        database.addLoadedIssue(issue("gw", "2026-12-11", "Ganze Woche", article));
        database.addLoadedIssue(issue("lq", "2026-12-10", "La Quotidienne", article));
        // The search pseudo-issue has the newest date, yet it must not appear in the list.
        database.addLoadedIssue(issue(LoadedIssue.PC_SEARCH_IN_ALL_ISSUES, "2026-12-12", "Suche", article));

        List<String> codes = new ArrayList<>();
        for (LoadedIssue loaded : database.getLoadedIssueList(null, null)) {
            codes.add(loaded.getPublicationCode());
        }
        // The issue of 2026-12-11 comes first. The two issues of 2026-12-10 follow by name, La
        // Quotidienne before Tages-Wunsch.
        assertEquals(List.of("gw", "lq", "ts"), codes);
    }

    @Test
    public void storingAnIssueAgainKeepsTheReadingPosition() throws Exception {
        LoadedIssue loaded = issue("ts", "2026-12-10", "Tages-Wunsch", article("Eins", null, null, "1"),
                article("Zwei", null, null, "2"), article("Drei", null, null, "3"));
        database.addLoadedIssue(loaded);
        // Index 2 is the article "Drei".
        database.setSelectedArticleIndexForLoadedIssue(loaded, 2);

        // The same issue is stored again, as when it is downloaded anew.
        database.addLoadedIssue(loaded);

        assertEquals(2, database.getSelectedArticleIndexForLoadedIssue(loaded));
        assertEquals("Drei", database.getLoadedIssue("ts", "2026-12-10", null).getSelectedArticle().getTitle());
    }

    @Test
    public void storingAnUpdateWithFewerArticlesDropsTheOldOnes() throws Exception {
        database.addLoadedIssue(issue("ts", "2026-12-10", "Tages-Wunsch", article("Eins", null, null, "1"),
                article("Zwei", null, null, "2"), article("Drei", null, null, "3")));

        // Three stored articles are replaced by one, and none of the old ones may remain.
        database.addLoadedIssue(issue("ts", "2026-12-10", "Tages-Wunsch", article("Neu", null, null, "n")));

        List<Article> articles = database.getLoadedIssue("ts", "2026-12-10", null).getArticleList();
        assertEquals(1, articles.size());
        assertEquals("Neu", articles.get(0).getTitle());
    }
}
