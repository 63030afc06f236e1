/*
 * Reads the selected article of a loaded issue aloud from a foreground service: TextToSpeech
 * renders the article part by part into numbered WAV files, and a MediaPlayer plays each file
 * while later parts are still being rendered. Most start intents, whether from loadIssue or from
 * notification buttons, are forwarded through the MediaController into one MediaSession callback,
 * so state changes happen in one place. The int mState, which is 0 before start and after
 * teardown, gates every action. Audio focus, unplug events and headset buttons feed the same
 * controls, results reach the UI as local broadcasts, and bound clients get the service itself
 * through the binder.
 */
package ch.garlevo.ws.garlevo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ReadIssueService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Local broadcast actions and extra keys sent to the UI through LocalBroadcastManager; a
     * receiver must register for these exact strings.
     */
    public static final String BROADCAST_ISSUE_LOADED = "ch.garlevo.ws.garlevo.broadcast.issue_loaded";
    public static final String BROADCAST_ISSUE_LOADED_EXTRA_NEW_ISSUE = "issue_loaded.extra.new_issue";
    public static final String BROADCAST_ARTICLE_CHANGED = "ch.garlevo.ws.garlevo.broadcast.article_changed";
    public static final String BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE = "article";
    public static final String BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_INDEX = "articleIndex";
    public static final String BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_COUNT = "articleCount";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED = "ch.garlevo.ws.garlevo.broadcast.audio_playback_state_changed";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_IS_PLAYING = "isPlaying";
    public static final String BROADCAST_SHOW_MESSAGE = "ch.garlevo.ws.garlevo.broadcast.show_message";
    public static final String BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE = "message";
    /**
     * Intent actions and extras handled by onStartCommand; every notification button is built from
     * these, and loadIssue sends START_ACTION.
     */
    public static final String START_ACTION = "action.start";
    public static final String START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_CODE = "action.start.publicationCode";
    public static final String START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_DATE_IN_ISO_FORMAT = "action.start.publicationDateInIsoFormat";
    public static final String START_ACTION_EXTRA_LOADED_ISSUE_SEARCH_TERM = "action.start.searchTerm";
    public static final String PLAY_ACTION = "action.play";
    public static final String PAUSE_ACTION = "action.pause";
    public static final String STOP_ACTION = "action.stop";
    public static final String QUIT_ACTION = "action.quit";
    public static final String SELECT_ARTICLE_ACTION = "action.selectarticle";
    public static final String SELECT_ARTICLE_ACTION_EXTRA_ARTICLE = "action.selectarticle.article";
    public static final String PREV_ARTICLE_ACTION = "action.previousarticle";
    public static final String NEXT_ARTICLE_ACTION = "action.nextarticle";
    public static final String PREV_SECTION_ACTION = "action.previoussection";
    public static final String NEXT_SECTION_ACTION = "action.nextsection";
    /**
     * Extra key with a boolean value; when it is present, it decides whether a prev/next article
     * or section move starts reading. Notification buttons always put true, so they read at once
     * even when the auto-read setting is off; without the extra, the setting decides.
     */
    public static final String PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION = "fromNotification.nextsection";
    public static final String PLAY_PAUSE_ACTION = "action.playpause";
    /**
     * Computed once when the class loads, from the application context, so ApplicationInstance
     * must already have a context by then; parts are written here as 000.wav, 001.wav and so on.
     */
    private static final File articleWavFolder = new File(ApplicationInstance.getContext().getExternalFilesDir(null), "wav");
    private static final FilenameFilter WavFileNameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Accepts only names whose last dot is past the first character and whose extension is
            // exactly ".wav", case-sensitive: "003.wav" passes, while ".wav" (last dot at index 0)
            // and "a.WAV" do not.
            return name.lastIndexOf('.') > 0 && name.substring(name.lastIndexOf('.')).equals(".wav");
        }
    };
    /**
     * One id serves startForeground, notify and cancel, so every rebuilt notification replaces the
     * foreground one instead of adding a second.
     */
    private static final int AUDIO_PLAYBACK_SERVICE_ID = 49216;

    private NotificationManager notificationManager;
    private LoadedIssue issue = null;
    private MediaPlayer mediaPlayer;
    private MediaSession mediaSession;
    private MediaController mediaController;
    private TextToSpeech tts;
    /**
     * Position, in the sorted WAV list, of the part being played; onInit resets it to 0 and
     * onCompletion advances it one part at a time.
     */
    private int wavFileArrayIndex;
    private AudioManager mAudioManager;
    /**
     * These values match PlaybackState's stopped, paused, playing and buffering constants, which
     * is why mState is passed straight to PlaybackState.Builder.setState.
     */
    private static final int PLAYSTATE_STOPPED = 1;
    private static final int PLAYSTATE_PAUSED = 2;
    private static final int PLAYSTATE_PLAYING = 3;
    private static final int PLAYSTATE_PREPARING = 6;
    /**
     * 0 means the service has not taken an issue yet or has been torn down; onStartCommand treats
     * it as "first start".
     */
    private int mState = 0;
    /**
     * Set when pausing or on first start so that the next play() reposts the notification once,
     * swapping the play button for pause.
     */
    private boolean mustUpdateNotification = false;
    private SettingsManager settingsManagerInstance;
    private IBinder mBinder = new MyBinder();
    /**
     * Guards the two focus flags below, which are written both by the request path and by focus
     * callbacks.
     */
    private final Object mFocusLock = new Object();
    /**
     * True after a focus request answered "delayed"; the later AUDIOFOCUS_GAIN then starts
     * playback.
     */
    private boolean mPlaybackDelayed = false;
    /**
     * True after a transient focus loss paused the player; the next AUDIOFOCUS_GAIN resumes it.
     */
    private boolean mResumeOnFocusGain = false;
    private Vibrator vibrator;
    /**
     * Drives the synthesis of the current article; null until the first article is synthesized and
     * replaced by each new synthesis.
     */
    private ArticleSynthesisListener articleSynthesisListener;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    /**
     * A null issue is ignored. Only the three lookup keys travel in the intent, and the service
     * reloads the issue from the database. Because startForegroundService is used, onStartCommand
     * must reach startForeground on that start, which it does on the "not found" and first-start
     * paths.
     */
    public static void loadIssue(LoadedIssue loadedIssue) {
        if (loadedIssue != null) {
            Intent intent = new Intent(ApplicationInstance.getContext(), ReadIssueService.class);
            intent.setAction(START_ACTION);
            intent.putExtra(START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_CODE, loadedIssue.getPublicationCode());
            intent.putExtra(START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_DATE_IN_ISO_FORMAT, loadedIssue.getPublicationDateInIsoFormat());
            intent.putExtra(START_ACTION_EXTRA_LOADED_ISSUE_SEARCH_TERM, loadedIssue.getSearchTerm());
            ContextCompat.startForegroundService(ApplicationInstance.getContext(), intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every system service is taken from the application context, so these references do not
        // hold on to any activity.
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        settingsManagerInstance = SettingsManager.getInstance();

        // The session must exist before the controller below, which is built from its token, and
        // before setMediaSessionFlags, which does nothing while it is null.
        mediaSession = new MediaSession(this, "PlayerService");
        setMediaSessionFlags();
        // Holds all playback state changes; other entry points reach these methods through
        // mediaController.getTransportControls().
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Headset-hook events are consumed on both down and up, so the default handling
                // never also turns them into play/pause, but only ACTION_DOWN reaches
                // HeadsetHelper, so one press counts once.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        HeadsetHelper.getInstance().headsetButtonClicked();
                    }
                    return true;
                } else {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Timber.d("onPlay");
                // PLAYING and state 0 are ignored here; a second play while reading does nothing.
                switch (mState) {
                    // PREPARING with a prepared player is left when the audio focus was delayed;
                    // its grant plays it.
                    case PLAYSTATE_PREPARING:
                    case PLAYSTATE_PAUSED:
                        play();
                        break;
                    case PLAYSTATE_STOPPED:
                        // From STOPPED, play means synthesizing the selected article from its
                        // first part; with no issue or no selected article nothing happens.
                        if (issue != null && issue.getSelectedArticle() != null) {
                            synthesizeArticle();
                        }
                        break;
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                // The cases fall through on purpose, so each state runs its own teardown plus
                // every step below it. From PLAYING: drop focus, pause, cancel synthesis, then
                // release the player and delete the WAV files. From PAUSED only the last group
                // runs. STOPPED and 0 do nothing.
                switch (mState) {
                    case PLAYSTATE_PLAYING:
                        giveUpAudioFocus();
                        pause();
                    case PLAYSTATE_PREPARING:
                        cleanupArticleSynthesis();
                    case PLAYSTATE_PAUSED:
                        if (mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer = null;
                        mState = PLAYSTATE_STOPPED;
                        cleanUpArticleWavFolder();
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                // A PREPARING reading has nothing to pause yet, so it is stopped instead; a later
                // play starts synthesis over from the first part.
                switch (mState) {
                    case PLAYSTATE_PLAYING:
                        giveUpAudioFocus();
                        pause();
                        break;
                    case PLAYSTATE_PREPARING:
                        mediaController.getTransportControls().stop();
                        break;
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // Every state except 0 may skip. A move always goes through
                // newArticleSelected(true), so skipping starts reading the new article; at the
                // last article only a message is shown.
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        if (issue.jumpToNextArticle()) {
                            newArticleSelected(true);
                        } else {
                            sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtLastArticle));
                        }
                        break;
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // Mirror of onSkipToNext, using jumpToPreviousArticle and the "first article"
                // message.
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        if (issue.jumpToPreviousArticle()) {
                            newArticleSelected(true);
                        } else {
                            sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtFirstArticle));
                        }
                        break;
                }
            }
        });
        // Built on this session's own token, so calls on its transport controls land in the
        // callback above.
        mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());

        // Registered for the whole service lifetime; onDestroy unregisters it.
        registerReceiver(myNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart can deliver a null intent; it falls through to START_STICKY and does
        // nothing.
        if (intent != null && intent.getAction() != null) {
            Timber.d("onStartCommand: %1$s", intent.getAction());
            if (intent.getAction().equals(START_ACTION)) {
                // The issue is reloaded by publication code, ISO date and search term instead of
                // being passed as an object.
                LoadedIssue newIssue = AccessDatabase.getInstance().getLoadedIssue(
                        intent.getStringExtra(START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_CODE),
                        intent.getStringExtra(START_ACTION_EXTRA_LOADED_ISSUE_PUBLICATION_DATE_IN_ISO_FORMAT),
                        intent.getStringExtra(START_ACTION_EXTRA_LOADED_ISSUE_SEARCH_TERM));
                Timber.d("newIssue: %1$s", newIssue);
                // startForeground is still called before tearing down, because the start came
                // through startForegroundService and must go foreground even when the issue no
                // longer exists.
                if (newIssue == null) {
                    startForeground(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                    destroyService();
                    return Service.START_STICKY;
                }

                // If the Search Term has changed the selected article is reset
                if (newIssue.equals(issue) && !TextUtils.equals(newIssue.getSearchTerm(), issue.getSearchTerm())) {
                    // Stores index 0 as the selected article in the database for this issue, so a
                    // new search starts from the first result.
                    AccessDatabase.getInstance().setSelectedArticleIndexForLoadedIssue(newIssue, 0);
                }

                issue = newIssue;

                switch (mState) {
                    // First start: the state becomes STOPPED and the service goes foreground with
                    // a notification for the new issue; nothing is read until play.
                    case 0:
                        // service was not running yet, we are going to play a newly selected issue
                        mState = PLAYSTATE_STOPPED;
                        mustUpdateNotification = true;
                        startForeground(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                        break;
                    // An already active reading of the previous issue is stopped, which releases
                    // its player and WAV files through the session's onStop.
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PREPARING:
                        mediaController.getTransportControls().stop();
                        break;
                }

                // Sent in every case, so the UI receives the issue object as it was loaded from
                // the database.
                Intent newIssueIntent = new Intent(BROADCAST_ISSUE_LOADED);
                newIssueIntent.putExtra(BROADCAST_ISSUE_LOADED_EXTRA_NEW_ISSUE, issue);
                LocalBroadcastManager.getInstance(ReadIssueService.this).sendBroadcast(newIssueIntent);
            } else if (intent.getAction().equals(PLAY_PAUSE_ACTION)) {
                // Toggles by state: STOPPED and PAUSED play, PLAYING and PREPARING pause. In state
                // 0 there is no issue, so it only goes foreground to honour the foreground start.
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                        mediaController.getTransportControls().play();
                        break;
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        mediaController.getTransportControls().pause();
                        break;
                    case 0: //service was started from scratch. Not via notification
                        startForeground(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                }
            } else if (intent.getAction().equals(PLAY_ACTION)) {
                // These three only forward to the session callback, which decides by mState
                // whether anything happens.
                mediaController.getTransportControls().play();
            } else if (intent.getAction().equals(PAUSE_ACTION)) {
                mediaController.getTransportControls().pause();
            } else if (intent.getAction().equals(STOP_ACTION)) {
                mediaController.getTransportControls().stop();
            } else if (intent.getAction().equals(QUIT_ACTION)) {
                // Before quitting, either the stored search over all issues or the last opened
                // issue is cleared, depending on whether this issue holds results for all loaded
                // issues.
                if (issue != null) {
                    if (issue.containsSearchResultsForAllLoadedIssues()) {
                        ApplicationInstance.getInstance().clearLastSearchInAllIssues();
                    } else {
                        settingsManagerInstance.clearLastOpenedIssue();
                    }
                }
                destroyService();
            } else if (intent.getAction().equals(PREV_ARTICLE_ACTION) || intent.getAction().equals(NEXT_ARTICLE_ACTION)) {
                // Both directions share this branch; only the jump call and the failure message
                // differ.
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        boolean jumpToNewArticle;
                        if (intent.getAction().equals(PREV_ARTICLE_ACTION)) {
                            jumpToNewArticle = issue.jumpToPreviousArticle();
                        } else {
                            jumpToNewArticle = issue.jumpToNextArticle();
                        }

                        // Example: with auto-read off, a notification "next" still reads, because
                        // its extra is true; the same action sent without the extra just selects
                        // the article.
                        if (jumpToNewArticle) {
                            newArticleSelected(intent.getBooleanExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION,
                                    settingsManagerInstance.getAutoReadArticle()));
                        } else {
                            if (intent.getAction().equals(PREV_ARTICLE_ACTION)) {
                                sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtFirstArticle));
                            } else {
                                sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtLastArticle));
                            }
                        }
                        break;
                }
            } else if (intent.getAction().equals(PREV_SECTION_ACTION) || intent.getAction().equals(NEXT_SECTION_ACTION)) {
                // Same pattern as articles, but jumping by section with section-specific messages.
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        boolean jumpToNewSection;
                        if (intent.getAction().equals(PREV_SECTION_ACTION)) {
                            jumpToNewSection = issue.jumpToPreviousSection();
                        } else {
                            jumpToNewSection = issue.jumpToNextSection();
                        }
                        if (jumpToNewSection) {
                            newArticleSelected(intent.getBooleanExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION,
                                    settingsManagerInstance.getAutoReadArticle()));
                        } else {
                            if (intent.getAction().equals(PREV_SECTION_ACTION)) {
                                sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtFirstSection));
                            } else {
                                sendShowMessageBroadcast(getResources().getString(R.string.messageAlreadyAtLastSection));
                            }
                        }
                        break;
                }
            } else if (intent.getAction().equals(SELECT_ARTICLE_ACTION)) {
                switch (mState) {
                    case PLAYSTATE_STOPPED:
                    case PLAYSTATE_PAUSED:
                    case PLAYSTATE_PLAYING:
                    case PLAYSTATE_PREPARING:
                        Article article = (Article) intent.getSerializableExtra(SELECT_ARTICLE_ACTION_EXTRA_ARTICLE);
                        // Reading follows the auto-read setting only when jumpToArticle reports a
                        // move; otherwise nothing is broadcast.
                        if (issue.jumpToArticle(article)) {
                            newArticleSelected(settingsManagerInstance.getAutoReadArticle());
                        }
                        break;
                }
            }
        }
        // Sticky, so the system may recreate the service after killing it; that restart arrives
        // with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyService releases playback and stops the service; it runs here too, so teardown
        // happens even when the system destroys the service directly.
        destroyService();
        if (tts != null) {
            tts.shutdown();
        }
        try {
            // The exception is swallowed in case the receiver is no longer registered.
            unregisterReceiver(myNoisyAudioStreamReceiver);
        } catch (java.lang.IllegalArgumentException e) {
        }
        // Released last, since destroyService still uses the session.
        mediaSession.release();
    }

    private void destroyService() {
        // Same fall-through teardown as the session's onStop, so each active state releases the
        // player, cancels synthesis where needed and deletes the WAV files.
        switch (mState) {
            case PLAYSTATE_PLAYING:
                giveUpAudioFocus();
                pause();
            case PLAYSTATE_PREPARING:
                // The MediaPlayer is released before its reference is dropped.
                cleanupArticleSynthesis();
            case PLAYSTATE_PAUSED:
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = null;
                mState = PLAYSTATE_STOPPED;
                cleanUpArticleWavFolder();
        }

        // Deactivating the session stops it from receiving media buttons once the service is gone.
        if (mediaSession.isActive())
            mediaSession.setActive(false);

        // Back to 0 so the next START_ACTION takes the first-start path again; issue is cleared to
        // match.
        mState = 0;
        issue = null;
        // mState is already 0, so the broadcast always reports not playing.
        sendAudioPlaybackStateChangedBroadcast();
        notificationManager.cancel(AUDIO_PLAYBACK_SERVICE_ID);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns the same binder, whose getService exposes this instance.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    public LoadedIssue getIssue() {
        return issue;
    }

    public boolean isPlaying() {
        // PREPARING counts as playing, so the UI and notification show "pause" while the first
        // part is still being synthesized.
        return mState == PLAYSTATE_PLAYING || mState == PLAYSTATE_PREPARING;
    }

    //region TextToSpeech

    private void cleanupArticleSynthesis() {
        // The listener is cancelled before tts.stop(), so the stop callback finds no parts left
        // and does not start another one; the progress listener is also detached.
        if (articleSynthesisListener != null) {
            articleSynthesisListener.cancelSynthesis();
        }
        if (tts != null) {
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
        }
        cleanUpArticleWavFolder();
        // The folder is recreated here because synthesizeToFile writes into it and getWavFileArray
        // needs it to exist.
        if (!articleWavFolder.exists()) {
            articleWavFolder.mkdirs();
        }
    }

    private void newArticleSelected(boolean articleAutoRead) {
        //Stop any reading that might be going on
        mediaController.getTransportControls().stop();
        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());

        Intent intent = new Intent(BROADCAST_ARTICLE_CHANGED);
        intent.putExtra(BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE, issue.getSelectedArticle());
        // Index is 1-based for display: the third of ten articles gives 3 and count 10; if the
        // selected article is not in the list, indexOf gives -1 and the extra becomes 0.
        intent.putExtra(BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_INDEX, issue.getArticleList().indexOf(issue.getSelectedArticle()) + 1);
        intent.putExtra(BROADCAST_ARTICLE_CHANGED_EXTRA_ARTICLE_COUNT, issue.getArticleList().size());
        boolean localBroadcastSent = LocalBroadcastManager.getInstance(ReadIssueService.this).sendBroadcast(intent);
        // if necessary, reading will be done after selecting a new article
        if (articleAutoRead) {
            synthesizeArticle();
            // read current article if a screen reader is enabled
        } else if (localBroadcastSent) {
            TTSWrapper.getInstance().announceNewArticleTitleForScreenReaderUsers(
                    String.format(getResources().getString(R.string.labelSectionAndArticle),
                            issue.getSelectedArticle().getSection(), issue.getSelectedArticle().getTitle()),
                    issue.getSelectedArticle().getLanguage());
        }
    }

    private void synthesizeArticle() {
        // Any earlier synthesis is cancelled and its files removed before a new engine is made, so
        // parts of two articles never share the folder.
        cleanupArticleSynthesis();
        // A throwaway engine is used only to check whether any TTS engine is installed. If the
        // list is empty, no real engine is created. The throwaway and the previous engine are
        // shut down.
        TextToSpeech testTts = new TextToSpeech(ApplicationInstance.getContext(), null);
        boolean noTtsEngine = testTts.getEngines().isEmpty();
        testTts.shutdown();
        if (noTtsEngine) {
            sendShowMessageBroadcast(getResources().getString(R.string.messageNoTtsEngineInstalled));
        } else {
            if (tts != null) {
                tts.shutdown();
            }
            // The engine name from the settings selects which installed engine is used; all
            // further work waits for onInit.
            tts = new TextToSpeech(ReadIssueService.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The article is read at init time, so a selection made while the engine
                    // initialises is the one synthesized.
                    Article article = issue.getSelectedArticle();
                    wavFileArrayIndex = 0;

                    String message = null;
                    if (tts == null || status == TextToSpeech.ERROR) {
                        message = getResources().getString(R.string.messageArticleSynthesizingFailed);
                    } else {
                        int availability = tts.isLanguageAvailable(article.getLanguage());
                        // isLanguageAvailable returns negative codes for missing voice data or an
                        // unsupported language, so anything below LANG_AVAILABLE is treated as
                        // unusable.
                        if (availability < TextToSpeech.LANG_AVAILABLE) {
                            Locale language = article.getLanguage();
                            // German, French and Italian get a message about a missing voice; any
                            // other language gets the generic "not supported" message.
                            if (language.getLanguage().equals(Locale.GERMAN.getLanguage())) {
                                message = getResources().getString(R.string.messageTTSMissingGermanVoice);
                            } else if (language.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                                message = getResources().getString(R.string.messageTTSMissingFrenchVoice);
                            } else if (language.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
                                message = getResources().getString(R.string.messageTTSMissingItalianVoice);
                            } else {
                                message = getResources().getString(R.string.messageIssueLanguageNotSupported);
                            }
                        }
                    }

                    // Any failure message shown here also stops the reading through the session.
                    if (message != null) {
                        sendShowMessageBroadcast(message);
                        mediaController.getTransportControls().stop();
                    } else {
                        // The article text is split by prepareForTextToSpeech, which gets the
                        // engine's maximum input length, into the parts written as separate WAV
                        // files.
                        articleSynthesisListener = new ArticleSynthesisListener(article.getLanguage(), article.prepareForTextToSpeech(TextToSpeech.getMaxSpeechInputLength()));
                        tts.setOnUtteranceProgressListener(articleSynthesisListener);
                        // PREPARING is set before the first part is queued, so its onDone sees it
                        // and opens the player for part 0.
                        mState = PLAYSTATE_PREPARING;
                        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                        articleSynthesisListener.startSynthesis();
                    }
                }
            }, settingsManagerInstance.getTtsEngineName());
        }
    }

    private File[] getWavFileArray() {
        // File sorts by path, and the names are zero-padded three-digit indices, so the order
        // follows part numbers: "002.wav" before "010.wav". The folder must exist, because
        // listFiles returns null otherwise and the sort would throw.
        File[] wavFileArray = articleWavFolder.listFiles(WavFileNameFilter);
        Arrays.sort(wavFileArray);
        return wavFileArray;
    }

    private void cleanUpArticleWavFolder() {
        if (articleWavFolder.exists()) {
            // Only .wav files are deleted; the folder itself stays.
            for (File wavFile : getWavFileArray()) {
                wavFile.delete();
            }
        }
    }

    private void initMediaPlayer() {
        // Listeners are detached before the old player is stopped and released, so it sends no
        // callbacks during teardown.
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnCompletionListener(null);
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Create a new MediaPlayer and setup its WakeMode
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
        // The partial wake lock keeps the CPU running while playing with the screen off; the
        // player holds it only while playing.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);

        try {
            // The part at wavFileArrayIndex is opened. prepareAsync returns at once, and
            // onPrepared later calls play(). Any failure, including an index past the files on
            // disk, shows a message and stops.
            mediaPlayer.setDataSource(getWavFileArray()[wavFileArrayIndex].getAbsolutePath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            sendShowMessageBroadcast(getResources().getString(R.string.messageArticleSynthesizingFailed));
            mediaController.getTransportControls().stop();
        }
    }

    private void play() {
        // Without focus nothing starts. If the answer was "delayed", mPlaybackDelayed is set and
        // the later focus gain calls play through the controller.
        if (tryToGetAudioFocus()) {
            // If no player exists yet (PREPARING before part 0 is done), nothing starts now;
            // onPrepared calls play() again once the part is ready.
            if (mediaPlayer != null) {
                mState = PLAYSTATE_PLAYING;
                mediaPlayer.start();
                // While playing, the session advertises pause, stop and skip but not play.
                mediaSession.setPlaybackState(
                        new PlaybackState.Builder()
                                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT)
                                .setState(mState, mediaPlayer.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime())
                                .build()
                );
                if (!mediaSession.isActive()) {
                    mediaSession.setActive(true);
                }
                // Reposts the notification once after a pause or first start so it shows the pause
                // button; later parts of the same article skip this.
                if (mustUpdateNotification) {
                    notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                    mustUpdateNotification = false;
                }
            }
        }
    }

    private void pause() {
        // Needs a non-null player; callers reach it only from PLAYING, where a player exists. The
        // flag makes the next play() repost the notification.
        mustUpdateNotification = true;
        mState = PLAYSTATE_PAUSED;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // While paused, the session advertises play instead of pause.
        mediaSession.setPlaybackState(
                new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT)
                        .setState(mState, mediaPlayer.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime())
                        .build()
        );
        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
    }

    private void setMediaSessionFlags() {
        // Before Android O these flags must be set for a session to receive buttons and transport
        // controls; later versions handle both for every session.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (mediaSession != null) {
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback of each part starts as soon as it is prepared, still subject to audio focus.
        play();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Timber.d("onCompletion: wavFileArrayIndex: %1$d", wavFileArrayIndex);
        File[] wavFileArray = getWavFileArray();
        // A later part exists on disk: advance, then open it if the listener has finished it, else
        // wait in PREPARING so onDone of that part opens it. Example: partToSynthesizeIndex 3
        // means parts 0 to 2 are done; moving to part 2 opens it at once, moving to part 3 waits.
        if (wavFileArrayIndex < wavFileArray.length - 1) {
            wavFileArrayIndex += 1;
            if (articleSynthesisListener != null) {
                if (articleSynthesisListener.isPartReady(wavFileArrayIndex)) {
                    initMediaPlayer();
                } else {
                    mState = PLAYSTATE_PREPARING;
                }
            }
        } else if (settingsManagerInstance.getAutoSelectNextArticle()) {
            // Posted on the main looper, so the skip runs outside this completion callback.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaController.getTransportControls().skipToNext();
                }
            }, 500);
        } else {
            mediaController.getTransportControls().stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.e("onError: what: %1$d, extra: %2$d", what, extra);
        // Only active states react; in STOPPED or 0 the error is only logged. Returning true tells
        // MediaPlayer the error is handled, so onCompletion is not called for it.
        switch (mState) {
            case PLAYSTATE_PAUSED:
            case PLAYSTATE_PLAYING:
            case PLAYSTATE_PREPARING:
                sendShowMessageBroadcast(getResources().getString(R.string.messageArticleSynthesizingFailed));
                mediaController.getTransportControls().stop();
        }
        // indicate we have handled the error
        return true;
    }

    /**
     * Synthesizes one part at a time into "NNN.wav": each onDone queues the next part, so
     * partToSynthesizeIndex counts the finished parts. It reads the outer tts, mState and
     * wavFileArrayIndex.
     */
    private class ArticleSynthesisListener extends UtteranceProgressListener {
        /**
         * Every part uses the same utterance id; parts are told apart by partToSynthesizeIndex,
         * not by id.
         */
        private final static String UTTERANCE_ID = "utteranceId";
        private Locale language;
        List<String> partList;
        private int partToSynthesizeIndex;

        public ArticleSynthesisListener(Locale language, List<String> partList) {
            this.language = language;
            this.partList = partList;
            this.partToSynthesizeIndex = 0;
        }

        public void startSynthesis() {
            // Does nothing once every part is done or after cancelSynthesis. Language and speech
            // rate are set just for this call and then put back to the default locale and rate 1.
            if (isSynthesising()) {
                tts.setLanguage(language);
                tts.setSpeechRate(settingsManagerInstance.getSpeechRate(language));
                tts.synthesizeToFile(
                        partList.get(partToSynthesizeIndex),
                        new Bundle(),
                        new File(articleWavFolder, String.format(Locale.ROOT, "%03d.wav", partToSynthesizeIndex)),
                        UTTERANCE_ID);
                Timber.d("prepare synth: %1$d", partToSynthesizeIndex);
                tts.setLanguage(Locale.getDefault());
                tts.setSpeechRate(1);
            }
        }

        public boolean isSynthesising() {
            // True while parts remain; cancelSynthesis makes it false for good.
            return partToSynthesizeIndex < partList.size();
        }

        public boolean isPartReady(int partIndex) {
            // True only after onDone has fired for partIndex, since the counter moves past a part
            // only when it is done. After cancelSynthesis it is true for every index within the
            // part count.
            return partToSynthesizeIndex > partIndex;
        }

        public void cancelSynthesis() {
            // Jumping the counter to the end stops the chain: onDone and onStop then call
            // startSynthesis, which finds nothing left.
            partToSynthesizeIndex = partList.size();
        }

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            Timber.d("onStop: %1$s, interrupted: %2$s, partToSynthesizeIndex:%3$d, isSynthesising:%4$s", utteranceId, interrupted, partToSynthesizeIndex, isSynthesising());

            // A stopped utterance is queued again for the same part while synthesis is still live;
            // a cancel just before the stop prevents that.
            if (utteranceId.equals(UTTERANCE_ID)) {
                if (isSynthesising()) {
                    startSynthesis();
                }
            }
        }

        @Override
        public void onDone(String utteranceId) {
            Timber.d("onDone: %1$s, index: %2$d, isStopped:%3$s, time:%4$d", utteranceId, partToSynthesizeIndex, mState == PLAYSTATE_STOPPED, System.currentTimeMillis());

            if (utteranceId.equals(UTTERANCE_ID)) {
                // If playback is waiting, the player opens the part at wavFileArrayIndex, either
                // part 0 or the one onCompletion is waiting for. This runs before the counter
                // moves, and isPartReady then sees the part as done.
                if (mState == PLAYSTATE_PREPARING) {
                    initMediaPlayer();
                }
                partToSynthesizeIndex += 1;
                startSynthesis();
            }
        }

        @Override
        public void onError(String utteranceId) {
            // The older one-argument callback is routed to the two-argument one with a generic
            // error code.
            onError(utteranceId, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Timber.e("TtsUtteranceProgressListener.onError: %1$s, error: %2$d", utteranceId, errorCode);
            // Any part failing ends the whole reading, not just that part.
            if (utteranceId.equals(UTTERANCE_ID)) {
                sendShowMessageBroadcast(getResources().getString(R.string.messageArticleSynthesizingFailed));
                mediaController.getTransportControls().stop();
            }
        }
    }

    //endregion

    //region Notification

    private void sendAudioPlaybackStateChangedBroadcast() {
        // The flag comes from isPlaying, so PREPARING is reported as playing.
        Intent intent = new Intent(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED);
        intent.putExtra(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_IS_PLAYING, isPlaying());
        LocalBroadcastManager.getInstance(ReadIssueService.this).sendBroadcast(intent);
    }

    private void sendShowMessageBroadcast(String message) {
        Intent intent = new Intent(BROADCAST_SHOW_MESSAGE);
        intent.putExtra(BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE, message);
        boolean localBroadcastSent = LocalBroadcastManager.getInstance(ReadIssueService.this).sendBroadcast(intent);
        // With no local receiver registered, the message is announced through TTSWrapper only
        // while not reading, and the device vibrates with the pattern 250 ms off, 150 on, 250 off,
        // 150 on; -1 means no repeat.
        if (!localBroadcastSent) {
            if (!isPlaying())
                TTSWrapper.getInstance().announceMessageForAllUsers(message);
            vibrator.vibrate(new long[]{250, 150, 250, 150}, -1);
        }
    }

    private Notification getServiceNotification() {
        // Built fresh on each call; besides returning the notification, it updates the session
        // metadata and sends the playback-state broadcast.
        Notification.Builder notificationBuilder = new Notification.Builder(this);

        // go back to the activity
        Intent mainIntent = new Intent(this, ReadIssueActivity.class);
        // The activity opens in the search mode that matches the issue; without an issue the
        // selected-issue mode is used.
        mainIntent.putExtra(ReadIssueActivity.KEY_SEARCH_MODE, issue != null && issue.containsSearchResultsForAllLoadedIssues() ?
                ReadIssueActivity.SearchMode.IN_ALL_ISSUES : ReadIssueActivity.SearchMode.IN_SELECTED_ISSUE);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(mainIntent);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ReadIssueActivity instead of stacking a new
        // one, and the parent stack is added for back navigation.
        PendingIntent mainPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // stop the service with delete button
        Intent quitIntent = new Intent(this, ReadIssueService.class);
        quitIntent.setAction(QUIT_ACTION);
        // Used as the delete intent, so dismissing the notification sends QUIT and ends the
        // service; this only applies when the notification is not ongoing.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, -1, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // previous section button
        Intent prevSectionIntent = new Intent(this, ReadIssueService.class);
        prevSectionIntent.setAction(PREV_SECTION_ACTION);
        prevSectionIntent.putExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION, true);
        // Each button has its own request code; play and pause share 2 because only one of them is
        // ever added.
        PendingIntent prevSectionPendingIntent = PendingIntent.getService(this, 0, prevSectionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.previous_section, getResources().getString(R.string.buttonPrevSection), prevSectionPendingIntent);

        // previous article button
        Intent prevArticleIntent = new Intent(this, ReadIssueService.class);
        prevArticleIntent.setAction(PREV_ARTICLE_ACTION);
        prevArticleIntent.putExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION, true);
        PendingIntent prevArticlePendingIntent = PendingIntent.getService(this, 1, prevArticleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.previous_article, getResources().getString(R.string.buttonPrevArticle), prevArticlePendingIntent);

        // Chooses the middle button using the same states as isPlaying, so it shows pause while
        // synthesizing.
        if (mState == PLAYSTATE_PLAYING || mState == PLAYSTATE_PREPARING) {
            // pause button
            Intent pauseIntent = new Intent(this, ReadIssueService.class);
            pauseIntent.setAction(PAUSE_ACTION);
            PendingIntent pausePendingIntent = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.pause, getResources().getString(R.string.buttonPause), pausePendingIntent);
        } else {
            // play button
            Intent playIntent = new Intent(this, ReadIssueService.class);
            playIntent.setAction(PLAY_ACTION);
            PendingIntent playPendingIntent = PendingIntent.getService(this, 2, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.play, getResources().getString(R.string.buttonPlay), playPendingIntent);
        }

        // next article button
        Intent nextArticleIntent = new Intent(this, ReadIssueService.class);
        nextArticleIntent.setAction(NEXT_ARTICLE_ACTION);
        nextArticleIntent.putExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION, true);
        PendingIntent nextArticlePendingIntent = PendingIntent.getService(this, 3, nextArticleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.next_article, getResources().getString(R.string.buttonNextArticle), nextArticlePendingIntent);

        // next section button
        Intent nextSectionIntent = new Intent(this, ReadIssueService.class);
        nextSectionIntent.setAction(NEXT_SECTION_ACTION);
        nextSectionIntent.putExtra(PREV_OR_NEXT_ARTICLE_OR_SECTION_ACTION_FROM_NOTIFICATION, true);
        PendingIntent nextSectionPendingIntent = PendingIntent.getService(this, 4, nextSectionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(R.drawable.next_section, getResources().getString(R.string.buttonNextSection), nextSectionPendingIntent);

        notificationBuilder
                .setStyle(new Notification.MediaStyle()
                        .setShowActionsInCompactView(1, 2, 3)
                        .setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setAutoCancel(false)
                .setContentIntent(mainPendingIntent)
                .setDeleteIntent(quitPendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_invers);
        // With an issue the notification is ongoing and cannot be swiped away; without one it can,
        // which triggers QUIT.
        if (issue != null) {
            notificationBuilder.setOngoing(true)
                    .setContentTitle(issue.getPublicationName())
                    .setContentText(issue.getIssueName());
        } else {
            notificationBuilder.setOngoing(false)
                    .setContentTitle(getResources().getString(R.string.labelNoIssue));
        }
        // Android O and later need a channel; older versions get high priority and no sound
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(ApplicationInstance.PLAYER_NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setSound(null);
        }

        // Metadata is only updated when an article is selected, so the session keeps the last
        // values otherwise.
        if (issue != null && issue.getSelectedArticle() != null) {
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, issue.getPublicationName())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, String.format(getResources().getString(R.string.labelFormattedIssueName), issue.getIssueName()))
                    .putString(MediaMetadata.METADATA_KEY_TITLE, issue.getSelectedArticle().toString())
                    .build());
        }

        sendAudioPlaybackStateChangedBroadcast();
        return notificationBuilder.build();
    }

    //endregion

    //region Audio Focus

    // Request audio focus
    private boolean tryToGetAudioFocus() {
        int result;
        // On Android O and later the request accepts a delayed grant; older versions use the plain
        // stream request, which is either granted or failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = buildAudioFocusRequest();
            result = mAudioManager.requestAudioFocus(focusRequest);
        } else {
            result = mAudioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        boolean gotFocus = false;

        synchronized (mFocusLock) {
            // Only an immediate grant counts as success; a delayed answer returns false but sets
            // mPlaybackDelayed, so the later focus gain starts playback.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                gotFocus = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                    mPlaybackDelayed = true;
                }
            }
        }

        return gotFocus;
    }

    // Abandon audio focus
    private boolean giveUpAudioFocus() {
        // A fresh request with the same settings is built to abandon focus on O and later; the
        // result is true only when the abandon is granted.
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = buildAudioFocusRequest();
            result = mAudioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            result = mAudioManager.abandonAudioFocus(this);
        }
        boolean gotFocus = false;
        synchronized (mFocusLock) {
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                gotFocus = true;
            }
        }
        return gotFocus;
    }

    private AudioFocusRequest buildAudioFocusRequest() {
        // Same usage and content type as the player, so the focus request describes the audio that
        // will play.
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    // Handle the change of audio focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Example: while reading, a transient loss pauses the player but leaves mState at PLAYING;
        // the following GAIN sees mResumeOnFocusGain and restarts the player directly.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A gain is acted on only when a delayed start or a transient pause is pending;
                // otherwise it changes nothing.
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized (mFocusLock) {
                        mPlaybackDelayed = false;
                        mResumeOnFocusGain = false;
                    }
                    // must play if the article was never started or resume if already playing
                    if (mState != PLAYSTATE_PLAYING) {
                        mediaController.getTransportControls().play();
                    } else {
                        mediaPlayer.start();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss clears both flags, so no later gain resumes; the pause goes
                // through the session and updates the state and notification.
                synchronized (mFocusLock) {
                    mResumeOnFocusGain = false;
                    mPlaybackDelayed = false;
                }
                // must pause the player
                mediaController.getTransportControls().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is handled like a transient loss: the player is paused outright, while
                // mState, the session and the notification stay at playing.
                synchronized (mFocusLock) {
                    mResumeOnFocusGain = true;
                    mPlaybackDelayed = false;
                }
                if (mState == PLAYSTATE_PLAYING) {
                    mediaPlayer.pause();
                }
                break;
        }
    }

    //endregion

    //region Nested Classes

    public class MyBinder extends Binder {
        /**
         * Lets a bound client call getIssue and isPlaying on this instance directly.
         */
        public ReadIssueService getService() {
            return ReadIssueService.this;
        }
    }

    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugging headphones pauses through the session, which pauses when PLAYING, stops
            // when PREPARING and ignores the other states.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mediaController.getTransportControls().pause();
            }
        }
    }

    //endregion
}
