/*
 * Drives ReadIssueService through the reader's buttons, its notification actions and the media
 * session's button events. Robolectric's TextToSpeech and MediaPlayer shadows are used, and
 * synthesize stands in for the engine so the parts files appear and are played. Before each test a
 * text-to-speech engine is installed, German is made available, and a German issue is seeded and
 * opened. The tests check that parts play in order, moving between articles and sections, going on
 * to the next article, reading from the notification and headset, a missing voice, and stopping.
 * Helpers read the service's private player and parts folder by reflection.
 */
package ch.garlevo.ws.garlevo.util;

import static ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragmentTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ReadIssueServiceTest extends AppTest {

    /**
     * Set before each test, and a test may replace the reader with one for another issue.
     */
    private LoadedIssue issue;
    private ReadIssueActivity reader;

    @Before
    public void openTheReader() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        installTtsEngine();
        // Only German is made available, so opening the French issue runs into the missing voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        hostReadIssueService();
        issue = seed("ts", "2026-12-11", "Tages-Wunsch", Locale.GERMAN);
        reader = openReader(issue);
    }

    /** Plays the engine's part: it starts, then writes every part that the service asks for. */
    private List<String> synthesize() throws Exception {
        // The service creates its engine after the play request, so the test waits for both the
        // instance and its init listener.
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting success to the init listener lets the service start asking for parts.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        // The utterance id is read from the listener's own class, so the progress callbacks below
        // carry the id the service expects.
        String utteranceId = (String) staticField(progress.getClass(), "UTTERANCE_ID");
        // The expected parts come from the same split the service uses, bounded by the platform's
        // maximum input length.
        List<String> parts = service.getIssue().getSelectedArticle().prepareForTextToSpeech(TextToSpeech.getMaxSpeechInputLength());
        for (int i = 0; i < parts.size(); i++) {
            // Part files are named by a three-digit index, so part 0 is "000.wav" and part 12 is
            // "012.wav".
            assertEquals(String.format("%03d.wav", i), shadowOf(tts).getLastSynthesizeToFile().getName());
            assertEquals(parts.get(i), shadowOf(tts).getLastSynthesizeToFileText());
            progress.onStart(utteranceId);
            progress.onDone(utteranceId);
            // Runs the work the finished part posts, so the service has asked for the next part
            // before the loop checks it.
            idle();
        }
        return parts;
    }

    /**
     * The service's folder of part files. The process of a device has one for its lifetime; here
     * the class keeps the one of its first test.
     */
    private static File wavFolder() throws Exception {
        // Read by reflection from the service class, since the folder is held in a static field.
        return (File) staticField(ReadIssueService.class, "articleWavFolder");
    }

    /** Whether the service's player has the part file as its source. */
    private boolean plays(String part) {
        try {
            MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
            File file = new File(wavFolder(), part);
            // A null player means nothing is playing yet, which gives false instead of an
            // exception, and the source is compared by its absolute path.
            return player != null && DataSource.toDataSource(file.getAbsolutePath()).equals(shadowOf(player).getDataSource());
        } catch (Exception e) {
            // Reflection errors are wrapped, so plays can be called inside await conditions that
            // do not declare exceptions.
            throw new AssertionError(e);
        }
    }

    private void click(int buttonId) {
        reader.findViewById(buttonId).performClick();
        // A button sends a start command to the service, which is delivered here so its effect can
        // be awaited.
        deliverServiceStarts();
    }

    @Test
    public void synthesizesThePartsAndPlaysThemInOrder() throws Exception {
        click(R.id.buttonPlayPause);
        List<String> parts = synthesize();

        // At least two parts are needed to see playback move from the first file to the second.
        assertTrue(parts.size() > 1);
        // The second part file holds that part's text followed by a line separator.
        assertEquals(parts.get(1) + System.lineSeparator(), Files.readString(new File(wavFolder(), "001.wav").toPath()));
        await(() -> service.isPlaying());
        assertTrue(plays("000.wav"));
        await(() -> "Pause".contentEquals(reader.findViewById(R.id.buttonPlayPause).getContentDescription()));
        await(() -> plays("001.wav"));

        // A second click on the same button pauses, and its description turns back to Play.
        click(R.id.buttonPlayPause);
        await(() -> !service.isPlaying());
        assertEquals("Play", reader.findViewById(R.id.buttonPlayPause).getContentDescription().toString());
    }

    private String selected() {
        return service.getIssue().getSelectedArticle().getTitle();
    }

    private void toast(String message) {
        await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether a new engine instance, and so a new synthesis, has been started since the given one. */
    private static boolean newEngineSince(TextToSpeech engine) {
        // Compared by identity, so any newer instance counts, including the first when the given
        // one is null.
        return ShadowTextToSpeech.getLastTextToSpeechInstance() != engine;
    }

    @Test
    public void movesByArticleAndSectionAndSaysWhenAtTheEnd() throws Exception {
        SettingsManager.getInstance().setAutoReadArticle(false);
        // The issue opens at its first article, so both backward moves only show a toast.
        click(R.id.buttonPrevArticle);
        toast("Already at the first article.");
        click(R.id.buttonPrevSection);
        toast("Already at the first section.");

        click(R.id.buttonNextArticle);
        assertEquals("Lesung in der Bibliothek", selected());
        // The next section starts at its first article, the only one in "2. Sport".
        click(R.id.buttonNextSection);
        assertEquals("Heimsieg im Derby", selected());
        click(R.id.buttonNextSection);
        toast("Already at the last section.");
        click(R.id.buttonNextArticle);
        toast("Already at the last article.");
        // Going back a section lands on that section's first article, not on the article just
        // before.
        click(R.id.buttonPrevSection);
        assertEquals("Ein langer Abend im Stadttheater", selected());

        // With auto-read on, moving to an article also starts reading it.
        SettingsManager.getInstance().setAutoReadArticle(true);
        click(R.id.buttonNextArticle);
        assertEquals("Lesung in der Bibliothek", selected());
        assertTrue(synthesize().get(0).startsWith("Lesung in der Bibliothek"));
    }

    @Test
    public void goesOnWithTheNextArticleAfterTheLastPart() throws Exception {
        SettingsManager.getInstance().setAutoReadArticle(false);
        // Starts from "Lesung in der Bibliothek", the last article of its section, so going on
        // crosses into the next section.
        click(R.id.buttonNextArticle);
        click(R.id.buttonPlayPause);
        synthesize();
        await(() -> service.isPlaying());

        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();

        await(() -> selected().equals("Heimsieg im Derby"));
        assertTrue(synthesize().get(0).startsWith("Heimsieg im Derby"));
        // The engine of the finished article is shut down once the next one is read with a new
        // instance.
        assertTrue(shadowOf(first).isShutdown());
    }

    @Test
    public void theNotificationsActionsAlwaysRead() throws Exception {
        SettingsManager.getInstance().setAutoReadArticle(false);
        // Captured before the action, so a later instance shows that the action started a new
        // synthesis.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        NotificationManager notifications = (NotificationManager) ApplicationInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id, and action 3 must be the one labelled "Next
        // article".
        Notification notification = shadowOf(notifications).getNotification(49216);
        assertEquals("Next article", notification.actions[3].title.toString());

        // The action's saved intent is passed straight to onStartCommand, as the system would when
        // the action is tapped.
        service.onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 0);

        // The action moves and reads even though auto-read is off.
        assertEquals("Lesung in der Bibliothek", selected());
        await(() -> newEngineSince(engine));
        assertTrue(synthesize().get(0).startsWith("Lesung in der Bibliothek"));
    }

    @Test
    public void headsetClicksPlayOrMoveToTheNextOrPreviousArticle() throws Exception {
        SettingsManager.getInstance().setAutoReadArticle(false);
        MediaSession.Callback session = TransportControlsToSession.callback;
        // A single headset-hook press, which is sent several times in a row to form double and
        // triple clicks.
        Intent click = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

        session.onMediaButtonEvent(click);
        session.onMediaButtonEvent(click);
        // Two clicks move to the next article, and the move is awaited because it is seen only
        // after the clicks.
        await(() -> selected().equals("Lesung in der Bibliothek"));

        session.onMediaButtonEvent(click);
        session.onMediaButtonEvent(click);
        session.onMediaButtonEvent(click);
        // Three clicks move back to the previous article.
        await(() -> selected().equals("Ein langer Abend im Stadttheater"));

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        session.onMediaButtonEvent(click);
        // One click starts reading, shown by a new engine instance.
        await(() -> newEngineSince(engine));
        synthesize();
        await(() -> service.isPlaying());
    }

    @Test
    public void saysWhenTheVoiceForTheLanguageIsMissing() throws Exception {
        LoadedIssue french = seed("lq", "2026-12-10", "La Quotidienne", Locale.FRENCH);
        // The French issue replaces the German reader, and no French voice was made available.
        reader = openReader(french);

        click(R.id.buttonPlayPause);
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The engine reports a successful start, so the failure comes only from the missing
        // language.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        toast("No French voice is installed.");
        await(() -> !service.isPlaying());
    }

    @Test
    public void stopAndQuitEndThePlayback() throws Exception {
        click(R.id.buttonPlayPause);
        synthesize();
        await(() -> service.isPlaying());
        MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");

        // The stop action stops playback, deletes every part file, and releases the player, which
        // reaches the END state.
        service.onStartCommand(new Intent(ApplicationInstance.getContext(), ReadIssueService.class).setAction(ReadIssueService.STOP_ACTION), 0, 0);
        await(() -> !service.isPlaying());
        assertEquals(0, wavFolder().list().length);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        click(R.id.buttonPlayPause);
        synthesize();
        await(() -> service.isPlaying());
        // A new player is created for the second playback, so it is read again before the quit.
        MediaPlayer next = (MediaPlayer) field(service, "mediaPlayer");
        NotificationManager notifications = (NotificationManager) ApplicationInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's delete intent, sent when the notification is dismissed, ends the
        // issue, forgets the last opened issue, and releases the player.
        service.onStartCommand(shadowOf(shadowOf(notifications).getNotification(49216).deleteIntent).getSavedIntent(), 0, 0);
        assertNull(service.getIssue());
        assertNull(SettingsManager.getInstance().getLastOpenedIssue());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
    }
}
