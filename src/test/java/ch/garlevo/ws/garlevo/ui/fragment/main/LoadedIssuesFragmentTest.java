/*
 * Checks the tab of loaded issues and the reader's delete and stop actions, working on issues
 * stored through the same calls that loading them uses. seed fetches an issue by publication code
 * and ISO date, builds a LoadedIssue with its articles in the given language and adds it to
 * AccessDatabase, and the other test classes import it. The tab is chosen by index 2, and its
 * fragment is found under the tag "f2". confirm accepts the delete dialog the fragment opens and
 * runs the work that follows.
 */
package ch.garlevo.ws.garlevo.ui.fragment.main;

import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.server.ServerUtilities;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.HttpCookie;
import java.util.Locale;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoadedIssuesFragmentTest extends AppTest {

    @Before
    public void notTheFirstStart() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        // The reader service is hosted for every test here, because tapping an issue and the
        // reader test both need it.
        hostReadIssueService();
    }

    /** Downloads the issue from the stand-in and stores it, as loading it does. */
    public static LoadedIssue seed(String code, String date, String publicationName, Locale language) throws Exception {
        // One login serves all the list calls below, and its session cookie is passed to each of
        // them.
        HttpCookie session = ServerUtilities.login();
        for (Issue issue : ServerUtilities.getIssueList(code, session)) {
            // Matches on the ISO date string, for example "2026-12-10", against each issue of the
            // publication.
            if (issue.getPublicationDateInIsoFormat().equals(date)) {
                LoadedIssue loaded = new LoadedIssue(issue, publicationName, null, ServerUtilities.getArticleList(issue, language, session));
                AccessDatabase.getInstance().addLoadedIssue(loaded);
                return loaded;
            }
        }
        // A date with no issue fails the test here instead of returning null into it.
        throw new AssertionError("no issue " + date);
    }

    @Test
    public void listsReopensAndDeletesTheLoadedIssues() throws Exception {
        seed("ts", "2026-12-10", "Tages-Wunsch", Locale.GERMAN);
        seed("lq", "2026-12-11", "La Quotidienne", Locale.FRENCH);
        // Index 2 selects the tab of loaded issues before launch, so the fragment tagged "f2" is
        // the one shown.
        SettingsManager.getInstance().setSelectedTabForMainActivity(2);
        MainActivity main = launch();
        Fragment loaded = main.getSupportFragmentManager().findFragmentByTag("f2");
        ListView list = loaded.getView().findViewById(R.id.listView);
        // The list is filled from the database in the background, so the test waits until both
        // rows are present.
        waitFor(() -> list.getCount() == 2);
        assertEquals("2 issues", ((TextView) loaded.getView().findViewById(R.id.labelHeading)).getText().toString());
        // The issue seeded second, with the later date 2026-12-11, is at position 0.
        assertEquals("lq", ((LoadedIssue) list.getItemAtPosition(0)).getPublicationCode());

        shadowOf(list).performItemClick(0);
        idle();
        // Tapping a row first opens a LoadIssueDialog, and the reader is started only once that
        // dialog has closed.
        await(() -> loaded.getChildFragmentManager().findFragmentByTag("LoadIssueDialog") == null);
        assertEquals(ReadIssueActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Position 1 is the Tages-Wunsch row, which follows La Quotidienne, so the confirmation
        // names that journal.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        confirm(loaded, "Delete Tages-Wunsch");
        waitFor(() -> list.getCount() == 1);
        // The issue is gone from the database as well as from the list.
        assertNull(AccessDatabase.getInstance().getLoadedIssue("ts", "2026-12-10", null));

        shadowOf(main).clickMenuItem(R.id.menuItemDeleteAllLoadedIssues);
        confirm(loaded, "Delete all loaded issues?");
        waitFor(() -> list.getCount() == 0);
        assertTrue(AccessDatabase.getInstance().getLoadedIssueList(null, null).isEmpty());
        // With the list empty, the empty label shows instead.
        assertEquals("No loaded issues.", ((TextView) loaded.getView().findViewById(R.id.labelEmptyListView)).getText().toString());
    }

    @Test
    public void aListReadAfterLeavingIsReadAgainOnReturn() throws Exception {
        seed("ts", "2026-12-10", "Tages-Wunsch", Locale.GERMAN);
        SettingsManager.getInstance().setSelectedTabForMainActivity(2);
        // Holding a transaction open on the shared database stops the fragment's background read
        // from completing, which the assertFalse after destroy confirms.
        SQLiteDatabase database = (SQLiteDatabase) field(AccessDatabase.getInstance(), "database");
        database.beginTransaction();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Future<?> request = (Future<?>) field(main.get().getSupportFragmentManager().findFragmentByTag("f2"), "databaseRequest");

        main.pause().stop().destroy();
        assertFalse(request.isDone());
        // Ending the transaction lets the pending read finish while no activity exists, and idle
        // then runs what it posted.
        database.endTransaction();
        waitFor(request::isDone);
        idle();

        // A fresh launch must still read and show the one seeded issue.
        ListView list = launch().getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void theReaderDeletesTheIssueOrStopsThePlayback() throws Exception {
        LoadedIssue tagesWunsch = seed("ts", "2026-12-10", "Tages-Wunsch", Locale.GERMAN);
        LoadedIssue quotidienne = seed("lq", "2026-12-11", "La Quotidienne", Locale.FRENCH);

        ReadIssueActivity reader = openReader(tagesWunsch);
        shadowOf(reader).clickMenuItem(R.id.menuItemDeleteIssue);
        // Both reader actions end the service's current issue, and the test waits for that before
        // checking the rest.
        await(() -> service.getIssue() == null);
        assertTrue(reader.isFinishing());
        assertNull(AccessDatabase.getInstance().getLoadedIssue("ts", "2026-12-10", null));

        reader = openReader(quotidienne);
        shadowOf(reader).clickMenuItem(R.id.menuItemStopPlayback);
        await(() -> service.getIssue() == null);
        assertTrue(reader.isFinishing());
        // Stopping playback keeps the stored issue, unlike the delete action above, but clears the
        // last opened issue.
        assertNotNull(AccessDatabase.getInstance().getLoadedIssue("lq", "2026-12-11", null));
        assertNull(SettingsManager.getInstance().getLastOpenedIssue());
    }

    private static void confirm(Fragment fragment, String question) {
        // Runs pending work first, so the dialog fragment has been added before it is looked up.
        idle();
        // The same tag serves both the single and the all-issues delete dialog, and the question
        // tells them apart.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("DeleteLoadedIssuesDialog")).getDialog();
        // Only the start of the message is compared, so any text after the question does not
        // matter.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(question));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion work the positive button starts, before the caller checks the list.
        idle();
    }
}
