/*
 * Checks that SettingsManager carries over settings stored in older formats, and that it falls
 * back to the installed default text-to-speech engine when the chosen one is missing. The
 * migration test writes the old preference keys directly, then drops the singleton, so the next
 * getInstance reads them again.
 */
package ch.garlevo.ws.garlevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import ch.garlevo.ws.garlevo.AppTest;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SettingsManagerTest extends AppTest {

    @Test
    public void carriesOverTheSettingsOfOlderVersions() throws Exception {
        SharedPreferences preferences = ApplicationInstance.getContext()
                .getSharedPreferences(SettingsManager.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        // The old format keeps every setting in one JSON string, with the password in clear text
        // and the languages as comma-separated codes.
        preferences.edit().clear().putString("applicationSettings",
                "{\"firstStartOfApp\":false,\"userName\":\"anna\",\"password\":\"secret\",\"selectedJournalLanguageList\":\"fr,it\"}").commit();
        // Dropping the singleton makes the next getInstance read the preferences just written.
        dropSingleton(SettingsManager.class);

        SettingsManager settings = SettingsManager.getInstance();
        assertFalse(settings.getFirstStart());
        assertEquals("anna", settings.getLoginCredentials().getUserName());
        // The password is kept only in hashed form after migration.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", settings.getLoginCredentials().getHashedPassword());
        assertEquals(Arrays.asList(Locale.FRENCH, Locale.ITALIAN), settings.getSelectedJournalLanguageList());
        // The old key is removed once its values have been carried over.
        assertFalse(preferences.contains("applicationSettings"));

        // Another older key holds the languages as locale constant names, for example
        // "GERMAN,ITALIAN".
        preferences.edit().putString("languageList", "GERMAN,ITALIAN").commit();
        dropSingleton(SettingsManager.class);
        assertEquals(Arrays.asList(Locale.GERMAN, Locale.ITALIAN), SettingsManager.getInstance().getSelectedJournalLanguageList());
        // The credentials migrated from the first key are kept through the second reload.
        assertTrue(SettingsManager.getInstance().hasLoginCredentials());
    }

    @Test
    public void fallsBackToTheDefaultTtsEngineAndShutsItsLookupDown() {
        installTtsEngine();
        SettingsManager.getInstance().setTtsEngineName("uninstalled.tts");

        // Naming an engine that is not installed makes the getter return the installed default
        // instead.
        assertEquals("device.tts", SettingsManager.getInstance().getTtsEngineName());
        // The TextToSpeech instance used to look up the installed engines is shut down afterwards.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
