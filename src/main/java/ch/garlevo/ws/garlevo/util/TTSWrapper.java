/*
 * Wraps one shared TextToSpeech engine to speak announcements, and receives that engine's
 * utterance progress callbacks itself. The engine is created while the singleton is built and
 * starts up asynchronously. Until its init callback reports success, isInitialized() is false and
 * the speaking methods do nothing; on failure the engine reference is set to null. Each
 * announcement first resets the engine to the system language and rate 1.0, may then override
 * both, and the progress callbacks restore the defaults when a queued utterance ends or is
 * stopped.
 */
package ch.garlevo.ws.garlevo.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.accessibility.AccessibilityManager;

import com.google.common.base.Splitter;

import java.util.Locale;

import timber.log.Timber;

public class TTSWrapper extends UtteranceProgressListener {

    private static final int MAX_TEXT_LENGTH = 500;
    private static final String DELIMITER = ". ";

    private static final String UTTERANCE_ID_SPEAK = "utteranceidspeak";


    private static volatile TTSWrapper managerInstance = null;

    public static TTSWrapper getInstance() {
        if (managerInstance == null) {
            managerInstance = getInstanceSynchronized();
        }
        return managerInstance;
    }

    private static synchronized TTSWrapper getInstanceSynchronized() {
        if (managerInstance == null) {
            managerInstance = new TTSWrapper();
        }
        return managerInstance;
    }


    private TTSWrapper() {
    }
    /**
     * Field initializers run during construction, so ApplicationInstance must already have a
     * context when getInstance() is first called.
     */
    private AccessibilityManager accessibilityManager = (AccessibilityManager) ApplicationInstance.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    private SettingsManager settingsManagerInstance = SettingsManager.getInstance();

    /** Set once the engine has reported a successful init. */
    private boolean initialized = false;

    /**
     * onInit arrives later. Until then tts is non-null but initialized is false; on an ERROR
     * status the engine is dropped, and isInitialized() stays false from then on.
     */
    private TextToSpeech tts = new TextToSpeech(ApplicationInstance.getContext(), new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.ERROR) {
                tts.setOnUtteranceProgressListener(TTSWrapper.this);
                initialized = true;
            } else {
                tts = null;
            }
        }
    });

    private void setTtsDefaults() {
        tts.setLanguage(Locale.getDefault());
        tts.setSpeechRate(1.f);
    }

    public boolean isInitialized() {
        return this.tts != null && this.initialized;
    }

    public boolean isSpeaking() {
        if (isInitialized()) {
            return tts.isSpeaking();
        }
        return false;
    }

    public boolean isScreenReaderEnabled() {
        return (accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).size() > 0);
    }

    /**
     * Speaks only when a spoken-feedback accessibility service is enabled. LANG_AVAILABLE and the
     * higher country and variant codes all pass the check, and in that case the stored rate for
     * that language is used.
     */
    public void announceNewArticleTitleForScreenReaderUsers(String textToSpeak, Locale origLanguage) {
        if(isInitialized() && isScreenReaderEnabled()) {
            setTtsDefaults();

            //if the requested language is not available, the default language stays set
            if (tts.isLanguageAvailable(origLanguage) >= TextToSpeech.LANG_AVAILABLE) {
                //requested language is available
                tts.setLanguage(origLanguage);
                tts.setSpeechRate(settingsManagerInstance.getSpeechRate(origLanguage));
            }
            announce(textToSpeak);
        }
    }

    public void announceMessageForAllUsers(String textToSpeak) {
        if(isInitialized()) {
            setTtsDefaults();

            announce(textToSpeak);
        }
    }

    /**
     * stop() clears anything still queued, so a new announcement replaces the previous one instead
     * of following it.
     */
    private void announce(String textToSpeak) {
        tts.stop();


        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
        // The audio usage is chosen again on every call, so it follows the current screen-reader
        // state.
        if(isScreenReaderEnabled()) {
            //screen reader active: play through the accessibility usage
            builder.setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);
        } else {
            //otherwise play as navigation guidance
            builder.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
        }
        tts.setAudioAttributes(builder.build());

        // Cuts the text into pieces of the engine's maximum input length, even in the middle of a
        // word. For example, with a limit of 4000, a 9000-character text becomes pieces of 4000,
        // 4000 and 1000. All pieces are queued under the same utterance id.
        Iterable<String> result = Splitter.fixedLength(TextToSpeech.getMaxSpeechInputLength()).splitToList(textToSpeak);
        for(final String str: result) {
            tts.speak(str, TextToSpeech.QUEUE_ADD, new Bundle(), UTTERANCE_ID_SPEAK);
        }
    }



    /**
     *
     * {@link UtteranceProgressListener}
     *
     */
    @Override
    public void onStart(String s) {
    }

    /**
     * Restores the default language and rate after an interrupted announcement.
     */
    @Override
    public void onStop(String s, boolean interrupted) {
        if (s.equals(UTTERANCE_ID_SPEAK)) {
            setTtsDefaults();
        }
    }

    @Override
    public void onDone(String s) {
        if (s.equals(UTTERANCE_ID_SPEAK)) {
            setTtsDefaults();
        }
    }

    /**
     * The one-argument error callback restores the defaults; the two-argument one only logs.
     */
    @Override
    public void onError(String s) {
        setTtsDefaults();
    }

    @Override
    public void onError (String utteranceId, int errorCode) {
        Timber.e("onError: %1$s, errorCode: %2$d", utteranceId, errorCode);
    }
}
