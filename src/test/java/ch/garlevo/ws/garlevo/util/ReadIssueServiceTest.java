package ch.garlevo.ws.garlevo.util;

import static ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragmentTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.NewsstandRule;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

public class ReadIssueServiceTest extends AppTest {

    @Rule
    public NewsstandRule newsstand = new NewsstandRule();

    private LoadedIssue issue;
    private ReadIssueActivity reader;

    @Before
    public void openTheReader() throws Exception {
        SettingsManager.getInstance().setFirstStart(false);
        installTtsEngine();
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        hostReadIssueService();
        issue = seed("ts", "2026-12-11", "Tages-Wunsch", Locale.GERMAN);
        reader = openReader(issue);
    }

    /** Plays the engine's part: it starts, then writes every part that the service asks for. */
    private List<String> synthesize() throws Exception {
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        String utteranceId = (String) staticField(progress.getClass(), "UTTERANCE_ID");
        List<String> parts = service.getIssue().getSelectedArticle().prepareForTextToSpeech(TextToSpeech.getMaxSpeechInputLength());
        for (int i = 0; i < parts.size(); i++) {
            assertEquals(String.format("%03d.wav", i), shadowOf(tts).getLastSynthesizeToFile().getName());
            assertEquals(parts.get(i), shadowOf(tts).getLastSynthesizeToFileText());
            progress.onStart(utteranceId);
            progress.onDone(utteranceId);
            idle();
        }
        return parts;
    }

    /** Whether the service's player has the part file as its source. */
    private boolean plays(String part) {
        try {
            MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
            File file = new File(new File(ApplicationInstance.getContext().getExternalFilesDir(null), "wav"), part);
            return player != null && DataSource.toDataSource(file.getAbsolutePath()).equals(shadowOf(player).getDataSource());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void click(int buttonId) {
        reader.findViewById(buttonId).performClick();
        deliverServiceStarts();
    }

    @Test
    public void synthesizesThePartsAndPlaysThemInOrder() throws Exception {
        click(R.id.buttonPlayPause);
        List<String> parts = synthesize();

        assertTrue(parts.size() > 1);
        File folder = new File(ApplicationInstance.getContext().getExternalFilesDir(null), "wav");
        assertEquals(parts.get(1) + System.lineSeparator(), Files.readString(new File(folder, "001.wav").toPath()));
        await(() -> service.isPlaying());
        assertTrue(plays("000.wav"));
        await(() -> "Pause".contentEquals(reader.findViewById(R.id.buttonPlayPause).getContentDescription()));
        await(() -> plays("001.wav"));

        click(R.id.buttonPlayPause);
        await(() -> !service.isPlaying());
        assertEquals("Play", reader.findViewById(R.id.buttonPlayPause).getContentDescription().toString());
    }
}
