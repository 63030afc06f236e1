/*
 * Checks the reader's table of contents: its sections with their articles, searching within one
 * issue, and searching across all loaded issues with that search kept between openings. rows
 * flattens the expandable list into strings, one per section followed by its articles, indented by
 * two spaces. search types a term and sends the keyboard's search action. Both helpers, and
 * listTab, are public static so that ArticleViewFragmentTest can use them too.
 */
package ch.garlevo.ws.garlevo.ui.fragment.read_issue;

import static ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragmentTest.seed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleListFragmentTest extends AppTest {

    @Before
    public void notTheFirstStart() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        // Auto-read is off for this class, so selecting an article here does not also start
        // reading it.
        SettingsManager.getInstance().setAutoReadArticle(false);
        hostReadIssueService();
    }

    public static View listTab(ReadIssueActivity reader) {
        // The table of contents is tab 0 of the reader, tagged "f0".
        return reader.getSupportFragmentManager().findFragmentByTag("f0").getView();
    }

    /** The rows of the table of contents: each section, then its articles, indented. */
    public static List<String> rows(ReadIssueActivity reader) {
        ExpandableListView toc = listTab(reader).findViewById(R.id.listViewTOC);
        ExpandableListAdapter adapter = toc.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // A null adapter, while the reader is still loading, gives an empty list, so polling
        // conditions can call this safely.
        for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
            // Each group view is built fresh with a null convertView, so its text is read straight
            // from the adapter's binding.
            rows.add(((TextView) adapter.getGroupView(group, false, null, toc)).getText().toString());
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // Two spaces mark an article row, and its text may span lines, such as a title
                // followed by a subtitle.
                rows.add("  " + ((TextView) adapter.getChildView(group, child, false, null, toc)).getText());
            }
        }
        return rows;
    }

    /** Types the term into the search field and sends the keyboard's search action. */
    public static void search(ReadIssueActivity reader, String term) {
        EditText editSearch = listTab(reader).findViewById(R.id.editSearch);
        editSearch.setText(term);
        // Calls the editor-action handling directly, as the keyboard's search key would.
        editSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void showsTheSectionsWithTheirArticlesAndSearchesInTheIssue() throws Exception {
        LoadedIssue issue = seed("ts", "2026-12-11", "Tages-Wunsch", Locale.GERMAN);
        ReadIssueActivity reader = openReader(issue);
        // Five rows are two sections and three articles, and only the second article has no second
        // line.
        await(() -> rows(reader).size() == 5);
        assertEquals(List.of("1. Kultur",
                "  Ein langer Abend im Stadttheater\nEine Premiere, die sich Zeit nimmt.",
                "  Lesung in der Bibliothek",
                "2. Sport",
                "  Heimsieg im Derby\nEishockey"), rows(reader));

        // The lower-case "derby" still finds "Derby", leaving its section and one article, which
        // makes two rows.
        search(reader, "derby");
        await(() -> rows(reader).size() == 2);
        assertEquals("  Heimsieg im Derby\nEishockey", rows(reader).get(1));

        search(reader, "Zebra");
        ExpandableListView toc = listTab(reader).findViewById(R.id.listViewTOC);
        // The adapter check keeps the wait from passing on the empty list rows returns before any
        // adapter is set, so the empty result really comes from the search.
        await(() -> toc.getExpandableListAdapter() != null && rows(reader).isEmpty());
        TextView empty = listTab(reader).findViewById(R.id.labelEmptyArticleList);
        assertEquals("No search results.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Clearing the search brings back all five rows of the issue.
        listTab(reader).findViewById(R.id.buttonClearSearch).performClick();
        await(() -> rows(reader).size() == 5);
    }

    @Test
    public void searchesInAllLoadedIssuesAndRemembersTheSearch() throws Exception {
        seed("ts", "2026-12-10", "Tages-Wunsch", Locale.GERMAN);
        // Both issues carry the same date, so issueName gives each its expected name from that
        // date.
        seed("lq", "2026-12-10", "La Quotidienne", Locale.FRENCH);
        SettingsManager.getInstance().setSelectedTabForMainActivity(2);
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.menuItemSearchInAllLoadedIssues);
        // Robolectric only records the started intent, so the test builds the reader from that
        // intent itself.
        ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Search in all loaded issues", MainActivityTest.text(reader, R.id.labelToolbarTitle));

        search(reader, "1200");
        // All matches fall under a single group, followed by the two matching articles.
        await(() -> rows(reader).size() == 3);
        assertEquals("1. Search results", rows(reader).get(0));
        assertEquals("  Neige en montagne\nLa Quotidienne\n" + issueName("lq"), rows(reader).get(1));
        // Each result row adds its journal and issue name, and the German article also its
        // section.
        assertEquals("  Schnee in den Bergen\nTages-Wunsch\n" + issueName("ts") + "\nWetter", rows(reader).get(2));

        // A second reader opened from the same intent shows the same term and results, so the
        // search is kept outside the first reader.
        ReadIssueActivity again = Robolectric.buildActivity(ReadIssueActivity.class, reader.getIntent()).setup().get();
        await(() -> rows(again).size() == 3);
        assertEquals("1200", ((EditText) listTab(again).findViewById(R.id.editSearch)).getText().toString());

        listTab(again).findViewById(R.id.buttonClearSearch).performClick();
        // Clearing a search over all issues also ends the service's issue and forgets the last
        // search.
        await(() -> service.getIssue() == null);
        assertEquals(List.of(), rows(again));
        assertEquals(null, ApplicationInstance.getInstance().getLastSearchInAllIssues());
    }

    private static String issueName(String code) throws Exception {
        // Builds a throwaway issue with only the code and date set, so the expected name comes
        // from the same getIssueName code the rows use.
        return new LoadedIssue(code, "2026-12-10", null, null, "", null, new ArrayList<>()).getIssueName();
    }
}
