/*
 * Exercises the journal details screen, reached the way a user reaches it: MainActivity is
 * launched, a journal in the catalog tab is clicked, and the intent this starts builds the
 * activity. The static helpers openJournal, issues and menuItem are shared with other UI tests.
 * The tests cover a login prompt held back while the activity is stopped, the favorite toggle's
 * effect on the menu and on the favorites tab, and the merge of the server's issues with a stored
 * loaded issue, with their read markers.
 */
package ch.garlevo.ws.garlevo.ui.activity;

import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.catalog;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.launch;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import com.google.android.material.tabs.TabLayout;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class JournalDetailsActivityTest extends AppTest {

    @Before
    public void notTheFirstStart() {
        // Clearing the flag keeps launch() from opening the first-start help dialog that
        // MainActivityTest expects on a first start.
        SettingsManager.getInstance().setFirstStart(false);
    }

    /** Taps the journal at the position of the catalog and opens the activity that it starts. */
    public static JournalDetailsActivity openJournal(int position) {
        MainActivity main = launch();
        // catalog(main, 3) returns only once the list holds three journals, so the click lands
        // after the server has answered.
        shadowOf(catalog(main, 3)).performItemClick(position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The activity is built from the very intent the catalog started, so it receives the
        // extras the click put in.
        assertEquals(JournalDetailsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(JournalDetailsActivity.class, started).setup().get();
    }

    /** The issue list once the server's issues have arrived. */
    public static ListView issues(JournalDetailsActivity activity, int count) {
        ListView list = activity.findViewById(R.id.listView);
        // The list fills asynchronously, so the list is returned only once exactly count rows are
        // present.
        waitFor(() -> list.getCount() == count);
        return list;
    }

    @Test
    public void asksToLogInWhenTheUserReturnsAfterAccessWasDenied() throws Exception {
        MainActivity main = launch();
        shadowOf(catalog(main, 3)).performItemClick(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Wrong credentials are stored before the activity is built, so its issue-list request is
        // made with them and is refused.
        SettingsManager.getInstance().setLoginCredentials("abonnent", "wrong");
        Socket hold = newsstand.hold();
        ActivityController<JournalDetailsActivity> details = Robolectric.buildActivity(JournalDetailsActivity.class, started).setup();
        // The private issueListRequest future is read by reflection so the test can tell when the
        // held request has really ended.
        Future<?> request = (Future<?>) field(details.get(), "issueListRequest");

        // Pausing and stopping before the request is released makes the refusal arrive while the
        // activity is not running.
        details.pause().stop();
        hold.close();
        waitFor(request::isDone);
        idle();
        // While the activity is stopped, the refusal must not add a login dialog.
        assertNull(details.get().getSupportFragmentManager().findFragmentByTag("login"));

        // Returning to the foreground is what brings up the login dialog for the refusal that came
        // in meanwhile.
        details.start().resume();
        waitFor(() -> details.get().getSupportFragmentManager().findFragmentByTag("login") != null);
    }

    @Test
    public void togglingTheFavoriteChangesTheMenuAndTheFavoritesTab() {
        JournalDetailsActivity details = openJournal(0);
        // Before the click the journal is not a favorite, so the item offers to add it.
        assertEquals("Add to favorites", menuItem(details, R.id.menuItemJournalFavorites).getTitle());

        shadowOf(details).clickMenuItem(R.id.menuItemJournalFavorites);
        idle();

        assertEquals("Remove from favorites", menuItem(details, R.id.menuItemJournalFavorites).getTitle());
        // A fresh MainActivity shows that the favorite reached shared storage, not just this
        // screen's state.
        MainActivity main = launch();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The favorites tab's fragment is tagged f1, and its view exists only once it has been
        // created, so both are awaited.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f1") != null
                && main.getSupportFragmentManager().findFragmentByTag("f1").getView() != null);
        View favorites = main.getSupportFragmentManager().findFragmentByTag("f1").getView();
        ListView list = favorites.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Tages-Wunsch", list.getItemAtPosition(0).toString());
    }

    @Test
    public void showsTheServersIssuesMergedWithTheLoadedOnesAndMarksThemRead() throws Exception {
        // This issue, marked read before any screen opens, becomes row 0; the server's other issue
        // is row 1 (unread), and the loaded issue stored next, absent from the server's two, is
        // row 2.
        new Issue("ts", "2026-12-10", null, null).setIsRead();
        AccessDatabase.getInstance().addLoadedIssue(new LoadedIssue("ts", "2026-11-02", null, null, "Tages-Wunsch", null,
                new ArrayList<>(Arrays.asList(new Article("Inland", "Alt", "<p>Alt</p>", Locale.GERMAN, null, null, null, null)))));

        JournalDetailsActivity details = openJournal(0);
        // Three rows: the server's two issues plus the loaded issue stored above.
        ListView list = issues(details, 3);

        assertEquals("Tages-Wunsch", text(details, R.id.labelToolbarTitle));
        assertEquals("3 issues", text(details, R.id.labelHeading));
        assertEquals(R.drawable.read, icon(list, 0));
        assertEquals(R.drawable.unread, icon(list, 1));
        assertEquals(R.drawable.loaded, icon(list, 2));

        // Marking all as read has to reach both a server issue and the stored loaded one and
        // refresh the unread row's icon.
        shadowOf(details).clickMenuItem(R.id.menuItemMarkAllIssuesRead);

        assertTrue(AccessDatabase.getInstance().getIssueIsRead("ts", "2026-12-11"));
        assertTrue(AccessDatabase.getInstance().getIssueIsRead("ts", "2026-11-02"));
        assertEquals(R.drawable.read, icon(list, 1));
    }

    /** An item of the activity's menu, which the Toolbar shows as the support action bar. */
    public static MenuItem menuItem(android.app.Activity activity, int id) {
        // Pending main-thread work runs first, so the toolbar menu reflects any change before the
        // item is looked up.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static int icon(ListView list, int position) {
        // A new row view is built from the adapter rather than taken from a laid-out child, so the
        // icon follows the adapter's current data.
        View row = list.getAdapter().getView(position, null, list);
        // getCreatedFromResId gives the drawable resource the image was loaded from, which is
        // compared with the R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageIssueStatus)).getDrawable()).getCreatedFromResId();
    }
}
