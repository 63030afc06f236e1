/*
 * Tests the dialog that downloads an issue from the journal details list. The cases are: storing
 * an issue and starting the reader on its table of contents; keeping a stored copy unless the
 * server's copy is newer; a cancel before the answer; a server error shown in a child dialog; and
 * a login asked for before a subscriber's issue loads. load clicks a row, waits until the dialog
 * has gone, and returns the reader intent it started. stored reads an issue back from
 * AccessDatabase.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import static ch.garlevo.ws.garlevo.ui.activity.JournalDetailsActivityTest.issues;
import static ch.garlevo.ws.garlevo.ui.activity.JournalDetailsActivityTest.openJournal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.NewsstandRule;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.activity.JournalDetailsActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadIssueDialogTest extends AppTest {

    @Before
    public void notTheFirstStart() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        hostReadIssueService();
    }

    /** Taps the issue and waits until the loaded issue's reader is started; returns its start. */
    public Intent load(JournalDetailsActivity details, int position) {
        // issues(details, 2) waits for the server's two issues before the row is clicked.
        shadowOf(issues(details, 2)).performItemClick(position);
        // The load ends when the dialog has removed itself.
        await(() -> details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog") == null);
        // getNextStartedActivity takes the intent off the queue, so each repeated load finds its
        // own.
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals(ReadIssueActivity.class.getName(), reader.getComponent().getClassName());
        return reader;
    }

    public static LoadedIssue stored(String code, String date) {
        // A null result means the issue is not stored, as the error test expects.
        return AccessDatabase.getInstance().getLoadedIssue(code, date, null);
    }

    @Test
    public void loadsAnIssueAndOpensTheReaderOnItsTableOfContents() {
        JournalDetailsActivity details = openJournal(0);

        Intent reader = load(details, 0);

        // Loading marks the issue as read as well as storing it.
        assertTrue(AccessDatabase.getInstance().getIssueIsRead("ts", "2026-12-10"));
        LoadedIssue issue = stored("ts", "2026-12-10");
        assertEquals(3, issue.getArticleList().size());
        // Each article's language and author come from the downloaded data.
        assertEquals(Locale.GERMAN, issue.getArticleList().get(0).getLanguage());
        assertEquals("Anna Muster", issue.getArticleList().get(0).getAuthor());
        ReadIssueActivity activity = Robolectric.buildActivity(ReadIssueActivity.class, reader).setup().get();
        // The reader's first tab, tagged f0, holds the table of contents.
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("f0");
        ExpandableListView toc = list.getView().findViewById(R.id.listViewTOC);
        await(() -> toc.getExpandableListAdapter() != null);
        // The adapter is set asynchronously, hence the await; the three articles fall into two
        // groups, the first being Inland.
        assertEquals(2, toc.getExpandableListAdapter().getGroupCount());
        assertEquals("Inland", toc.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void keepsTheStoredCopyUnlessTheServersIsNewer() throws Exception {
        // A copy of the sample data is served so the test can edit the issue file between loads.
        Path data = NewsstandRule.copyOfSampleData();
        newsstand.serve(data);
        Path file = data.resolve("issues/ts/2026-12-10.txt");
        JournalDetailsActivity details = openJournal(0);
        load(details, 0);

        // A changed title alone does not replace the stored copy: the second load keeps the old
        // title.
        Files.writeString(file, Files.readString(file).replace("Neue Velowege", "Mehr Velowege"), StandardCharsets.UTF_8);
        load(details, 0);
        assertEquals("Neue Velowege in der Stadt", stored("ts", "2026-12-10").getArticleList().get(0).getTitle());

        // A later timestamp makes the server's copy newer, so the third load replaces the stored
        // one.
        Files.writeString(file, Files.readString(file).replace("2026-12-10 06:00", "2026-12-10 09:00"), StandardCharsets.UTF_8);
        load(details, 0);
        assertEquals("Mehr Velowege in der Stadt", stored("ts", "2026-12-10").getArticleList().get(0).getTitle());
    }

    @Test
    public void aLoadThatEndsAfterCancelOpensNothing() throws Exception {
        JournalDetailsActivity details = openJournal(0);
        // The socket holds the download open until after the cancel.
        Socket hold = newsstand.hold();
        shadowOf(issues(details, 2)).performItemClick(0);
        idle();
        DialogFragment loading = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog");
        // The private future is read by reflection so the test knows when the cancelled request
        // has really ended.
        Future<?> request = (Future<?>) field(loading, "loadIssueRequest");

        ((AlertDialog) loading.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        hold.close();
        waitFor(request::isDone);
        // idle() then runs whatever the late result posted to the main thread.
        idle();

        // A late result must not bring the dialog back, start the reader or record a last opened
        // issue.
        assertNull(details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog"));
        assertNull(shadowOf(details).getNextStartedActivity());
        assertNull(SettingsManager.getInstance().getLastOpenedIssue());
    }

    @Test
    public void showsTheServerErrorAndClosesWithIt() throws Exception {
        Path data = NewsstandRule.copyOfSampleData();
        newsstand.serve(data);
        JournalDetailsActivity details = openJournal(0);
        issues(details, 2);
        // The list is awaited before the file is deleted, so the issue is still listed but can no
        // longer be delivered.
        Files.delete(data.resolve("issues/ts/2026-12-11.txt"));

        shadowOf(issues(details, 2)).performItemClick(1);
        idle();
        DialogFragment loading = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog");
        // The error dialog is a child of the loading dialog, so it is looked up in the child
        // fragment manager.
        await(() -> loading.getChildFragmentManager().findFragmentByTag("SimpleMessageDialog") != null);
        DialogFragment message = (DialogFragment) loading.getChildFragmentManager().findFragmentByTag("SimpleMessageDialog");
        AlertDialog alert = (AlertDialog) message.getDialog();
        // The message carries the HTTP status of the failed download.
        assertEquals("Download error 404", shadowOf(alert).getMessage().toString());

        // Acknowledging the error closes the loading dialog too, and nothing is stored.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog"));
        assertNull(stored("ts", "2026-12-11"));
    }

    @Test
    public void asksASubscriberToLogInAndThenLoads() {
        // Journal 1's issue asks for a login first, shown in a child dialog tagged login.
        JournalDetailsActivity details = openJournal(1);

        shadowOf(issues(details, 2)).performItemClick(0);
        idle();
        DialogFragment loading = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("LoadIssueDialog");
        await(() -> loading.getChildFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) loading.getChildFragmentManager().findFragmentByTag("login");
        ((EditText) login.getDialog().findViewById(R.id.editUserName)).setText("abonnent");
        ((EditText) login.getDialog().findViewById(R.id.editPassword)).setText("geheim");
        ((AlertDialog) login.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the login the same load goes on without another click, and the credentials are
        // kept.
        await(() -> stored("gw", "2026-12-05") != null);
        assertEquals("abonnent", SettingsManager.getInstance().getLoginCredentials().getUserName());
        assertEquals("Wie wir wohnen werden", stored("gw", "2026-12-05").getArticleList().get(0).getTitle());
    }
}
