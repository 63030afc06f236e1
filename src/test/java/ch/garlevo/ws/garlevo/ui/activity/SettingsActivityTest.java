/*
 * Tests the settings screen and the dialogs it opens: login with input checks and a server check,
 * logout that deletes loaded issues and starts a service with the quit action, journal-language
 * selection, and per-language speech rates, plus the article settings opened from the reader.
 * Before each test a fresh SettingsActivity is built after clearing the first-start flag. The open
 * helper clicks a view and fetches the resulting dialog through its DialogFragment's tag, and
 * tryLogin fills in and submits the login form. Results are read back from SettingsManager,
 * AccessDatabase, toasts and started services.
 */
package ch.garlevo.ws.garlevo.ui.activity;

import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.catalog;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.launch;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.text;
import static ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragmentTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

    /**
     * Built anew before each test by openTheSettings.
     */
    private SettingsActivity settings;

    @Before
    public void openTheSettings() {
        SettingsManager.getInstance().setFirstStart(false);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The dialog that a click on the view opens, found by its tag. */
    public static AlertDialog open(FragmentActivity activity, int viewId, String tag) {
        activity.findViewById(viewId).performClick();
        // The click adds the DialogFragment through the fragment manager; idle() lets that commit
        // so the tag lookup finds it.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void tryLogin(AlertDialog login, String userName, String password) {
        ((EditText) login.findViewById(R.id.editUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        // The positive button runs the dialog's checks, and the dialog can stay open, so one
        // dialog serves several attempts.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logsInWithCheckedCredentialsAndLogsOut() throws Exception {
        assertEquals("Not logged in, reading as guest.", text(settings, R.id.labelUserName));
        AlertDialog login = open(settings, R.id.buttonLogin, "LoginDialog");

        // An empty user name and an empty password are each refused at once: their toasts are
        // asserted without waiting.
        tryLogin(login, "", "geheim");
        assertEquals("Please enter your user name.", ShadowToast.getTextOfLatestToast());
        tryLogin(login, "abonnent", "");
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
        tryLogin(login, "abonnent", "falsch");
        // A wrong password is refused only by the server's answer, so the toast is awaited, and
        // nothing is stored.
        waitFor(() -> "Access denied. Please log in.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SettingsManager.getInstance().hasLoginCredentials());

        tryLogin(login, "abonnent", "geheim");
        waitFor(() -> !login.isShowing());
        // Only a hashed form of the password is kept, and it is compared with the expected string
        // as is.
        assertEquals("90216142ba02c0a909dce37a44951e472f92f822", SettingsManager.getInstance().getLoginCredentials().getHashedPassword());
        assertEquals("Logged in as abonnent", text(settings, R.id.labelUserName));
        assertEquals("Log out", text(settings, R.id.buttonLogin));

        // A loaded issue is stored first so the logout can be seen to delete it.
        seed("gw", "2026-12-05", "Ganze Woche", Locale.GERMAN);
        AlertDialog logout = open(settings, R.id.buttonLogin, "LogoutDialog");
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(SettingsManager.getInstance().hasLoginCredentials());
        assertTrue(AccessDatabase.getInstance().getLoadedIssueList(null, null).isEmpty());
        // The shadow application records started services; logout starts one with the action
        // action.quit.
        assertEquals("action.quit", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Log in", text(settings, R.id.buttonLogin));
    }

    @Test
    public void aLoginThatEndsAfterCancelShowsNothing() throws Exception {
        AlertDialog login = open(settings, R.id.buttonLogin, "LoginDialog");
        // The socket holds the login request open until it is closed after the cancel.
        Socket hold = newsstand.hold();

        tryLogin(login, "abonnent", "falsch");
        // The cancelled request counts as done at once; a task queued behind it ends after it.
        ExecutorService worker = (ExecutorService) field(settings.getSupportFragmentManager().findFragmentByTag("LoginDialog"), "executorService");
        Future<?> afterTheRequest = worker.submit(() -> { });
        // Cancelling while the request is still held means its result can only arrive after the
        // dialog is gone.
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        hold.close();
        waitFor(afterTheRequest::isDone);
        idle();

        // The late result must neither bring the dialog back nor show a toast.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("LoginDialog"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLanguageSelectionRefusesNoneAndChoosesTheJournals() {
        AlertDialog languages = open(settings, R.id.buttonLanguageSelection, "LanguageSelectionDialog");
        ListView list = languages.getListView();
        // The three entries start checked, so clicking each unchecks all of them, which the
        // positive button refuses.
        for (int i = 0; i < 3; i++) {
            shadowOf(list).performItemClick(i);
        }
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please select at least one language.", ShadowToast.getTextOfLatestToast());
        // A refused dialog stays open, so the same list can be changed again.
        assertTrue(languages.isShowing());

        // Checking entry 1 again leaves French as the only language.
        shadowOf(list).performItemClick(1);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(Locale.FRENCH), SettingsManager.getInstance().getSelectedJournalLanguageList());
        MainActivity main = launch();
        // A newly launched main activity lists only the French journal, in a catalog of one.
        assertEquals("La Quotidienne", catalog(main, 1).getItemAtPosition(0).toString());
    }

    @Test
    public void storesTheArticleSettingsAndKeepsTheReadersScreenOn() throws Exception {
        hostReadIssueService();
        ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class).setup().get();
        // The keep-screen-on flag starts clear, so the later check shows the switch set it.
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        shadowOf(reader).clickMenuItem(R.id.menuItemArticleSettings);
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("ArticleSettingsDialog")).getDialog();
        ((SwitchCompat) dialog.findViewById(R.id.buttonAutoRead)).performClick();
        ((SwitchCompat) dialog.findViewById(R.id.buttonAutoNextArticle)).performClick();
        ((SwitchCompat) dialog.findViewById(R.id.buttonDisplayRemainsActive)).performClick();
        idle();

        assertFalse(SettingsManager.getInstance().getAutoReadArticle());
        assertFalse(SettingsManager.getInstance().getAutoSelectNextArticle());
        assertTrue(SettingsManager.getInstance().getDisplayRemainsActive());
        // The flag is applied to the already open reader's window, without rebuilding the
        // activity.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theTtsSettingsStoreASpeechRatePerLanguage() {
        installTtsEngine();
        AlertDialog tts = open(settings, R.id.buttonSelectTTSModule, "TtsSettingsDialog");
        SeekBar french = tts.findViewById(R.id.seekBarSpeechRateFrench);

        assertEquals("device.tts.Engine", ((Spinner) tts.findViewById(R.id.spinnerTtsEngineName)).getSelectedItem().toString());
        // Two steps turn the stored 1.0 into 1.2, so each step adds 0.1 to the rate.
        stepUp(french);
        stepUp(french);
        tts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1.2f, SettingsManager.getInstance().getSpeechRate(Locale.FRENCH), 0.001f);
        // Rates are kept per language: German stays at 1.0.
        assertEquals(1.0f, SettingsManager.getInstance().getSpeechRate(Locale.GERMAN), 0.001f);
        // Saving also starts a service with the action action.stop.
        assertEquals("action.stop", shadowOf(ApplicationInstance.getInstance()).getNextStartedService().getAction());

        AlertDialog reopened = open(settings, R.id.buttonSelectTTSModule, "TtsSettingsDialog");
        french = reopened.findViewById(R.id.seekBarSpeechRateFrench);
        // The stored rate returns as progress 120, that is 1.2 times 100; one more step then saves
        // 1.3.
        assertEquals(120, french.getProgress());
        stepUp(french);
        reopened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1.3f, SettingsManager.getInstance().getSpeechRate(Locale.FRENCH), 0.001f);
    }

    private static void stepUp(SeekBar bar) {
        // Sends a right-arrow key press, which a SeekBar handles by raising its progress by its
        // key increment.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }
}
