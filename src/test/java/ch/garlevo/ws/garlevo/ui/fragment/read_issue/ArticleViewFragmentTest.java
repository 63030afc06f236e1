/*
 * Checks the reader's article tab: opening an article from the table of contents, its position,
 * its HTML, its text size, copying it, and switching tabs with the toolbar button. A second test
 * checks that a reader paused before its service connects holds no binding. The tests use the
 * helpers of ArticleListFragmentTest to reach the table of contents, and await and
 * deliverServiceStarts to wait on the reader's service.
 */
package ch.garlevo.ws.garlevo.ui.fragment.read_issue;

import static ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragmentTest.seed;
import static ch.garlevo.ws.garlevo.ui.fragment.read_issue.ArticleListFragmentTest.listTab;
import static ch.garlevo.ws.garlevo.ui.fragment.read_issue.ArticleListFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ArticleViewFragmentTest extends AppTest {

    @Before
    public void notTheFirstStart() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        SettingsManager.getInstance().setAutoReadArticle(false);
        hostReadIssueService();
    }

    @Test
    public void showsTheTappedArticleAndItsTextSizeAndCopiesIt() throws Exception {
        LoadedIssue issue = seed("ts", "2026-12-11", "Tages-Wunsch", Locale.GERMAN);
        ReadIssueActivity reader = openReader(issue);
        await(() -> rows(reader).size() == 5);
        ExpandableListView toc = listTab(reader).findViewById(R.id.listViewTOC);

        // The packed position for section 0, child 1, is converted to a flat list position, so the
        // click lands on the row "Lesung in der Bibliothek".
        toc.performItemClick(null, toc.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        // The click sends a start command to the service, which is delivered here before waiting
        // on its effects.
        deliverServiceStarts();
        // Selecting an article moves the reader to tab 1, and the test waits until that tab's
        // fragment and view both exist.
        await(() -> reader.getTabIndex() == 1 && reader.getSupportFragmentManager().findFragmentByTag("f1") != null
                && reader.getSupportFragmentManager().findFragmentByTag("f1").getView() != null);
        View articleTab = reader.getSupportFragmentManager().findFragmentByTag("f1").getView();
        // Index 1 of the issue's flat article list is the same article tapped in section 0.
        Article lesung = issue.getArticleList().get(1);
        assertEquals("Lesung in der Bibliothek", service.getIssue().getSelectedArticle().getTitle());
        TextView position = articleTab.findViewById(R.id.labelArticlePosition);
        // The article is the second of the issue's three, across both sections.
        await(() -> position.getText().toString().equals("2 of 3"));
        WebView webView = articleTab.findViewById(R.id.webViewArticle);
        await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // The web view must hold exactly the article's own HTML.
        assertEquals(lesung.toHtml(), shadowOf(webView).getLastLoadDataWithBaseURL().data);

        int fontSize = SettingsManager.getInstance().getFontSize();
        articleTab.findViewById(R.id.buttonLargerText).performClick();
        // Each larger-text click adds 20, so starting from f the zoom is f + 20, then two smaller
        // clicks give f and f - 20.
        assertEquals(fontSize + 20, webView.getSettings().getTextZoom());
        articleTab.findViewById(R.id.buttonSmallerText).performClick();
        articleTab.findViewById(R.id.buttonSmallerText).performClick();
        // The new size is kept in the settings as well as applied to the web view.
        assertEquals(fontSize - 20, SettingsManager.getInstance().getFontSize());
        assertEquals(fontSize - 20, webView.getSettings().getTextZoom());

        shadowOf(reader).clickMenuItem(R.id.menuItemCopyToClipboard);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the issue's text, a blank line, then the article as plain text.
        assertEquals(issue.toString() + "\n\n" + lesung.toPlainText(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The main toolbar button names the tab it switches to, so its description changes with
        // each switch.
        assertEquals("Show table of contents", reader.findViewById(R.id.buttonToolbarMainAction).getContentDescription().toString());
        reader.findViewById(R.id.buttonToolbarMainAction).performClick();
        await(() -> reader.getTabIndex() == 0);
        assertEquals("Show article", reader.findViewById(R.id.buttonToolbarMainAction).getContentDescription().toString());
        reader.findViewById(R.id.buttonToolbarMainAction).performClick();
        await(() -> reader.getTabIndex() == 1);
    }

    @Test
    public void theReaderPausedBeforeTheServiceConnectsKeepsNoBinding() throws Exception {
        // The reader is opened with no issue in its intent.
        ActivityController<ReadIssueActivity> reader = Robolectric.buildActivity(ReadIssueActivity.class).setup();
        reader.get().switchFragment(1);
        await(() -> reader.get().getSupportFragmentManager().findFragmentByTag("f1") != null
                && reader.get().getSupportFragmentManager().findFragmentByTag("f1").isResumed());
        reader.pause();

        // A resume followed at once by a pause leaves no time for the service to connect.
        reader.resume().pause();

        // The application's list of bound connections must be empty, so a bind made on resume is
        // undone on pause even before the connection arrives.
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }
}
