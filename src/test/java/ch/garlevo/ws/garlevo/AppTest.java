package ch.garlevo.ws.garlevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.util.HeadsetHelper;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;
import ch.garlevo.ws.garlevo.util.TTSWrapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Base of the tests that run the app under Robolectric. A device starts every app process afresh;
 * here the JVM stays, so the app's singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TransportControlsToSession.class)
public abstract class AppTest {

    /**
     * The system's media session service hands a controller's transport controls on to the
     * session's callback, on the session's looper; Robolectric does not, so this does it for the
     * session of the hosted ReadIssueService.
     */
    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsToSession {
        /**
         * Static because Robolectric creates the shadow instances itself. hostReadIssueService
         * sets this and dropSingletons clears it.
         */
        public static MediaSession.Callback callback;

        private static void post(Consumer<MediaSession.Callback> call) {
            // Read once, so a callback cleared before the posted call runs still gets that call.
            // When no service is hosted, the call is dropped.
            MediaSession.Callback target = callback;
            if (target != null) {
                // Posted rather than called: it runs only when the test idles the main looper, as
                // it would on the device.
                new Handler(Looper.getMainLooper()).post(() -> call.accept(target));
            }
        }

        @Implementation
        protected void play() {
            post(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            post(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            post(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            post(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            post(MediaSession.Callback::onSkipToPrevious);
        }
    }

    /** The newsstand stand-in, on a free port of this machine, as the app's server. */
    @Rule
    public NewsstandRule newsstand = new NewsstandRule();

    /**
     * The one ReadIssueService of the app. Robolectric only records started services and gives
     * bound ones no binder, so the tests play the device: they create the service, hand its binder
     * to bindService and pass every recorded start to its onStartCommand.
     */
    protected ReadIssueService service;

    public ReadIssueService hostReadIssueService() throws Exception {
        service = Robolectric.buildService(ReadIssueService.class).create().get();
        // bindService connections to ReadIssueService receive this binder from now on.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadIssueService.class), service.onBind(null));
        // This reads the service's private mediaSession, then the platform's callback holder and
        // the Callback inside it. Renaming any of these three fields breaks this step.
        Object handler = field(field(service, "mediaSession"), "mCallback");
        TransportControlsToSession.callback = (MediaSession.Callback) field(handler, "mCallback");
        return service;
    }

    /** The value of a private field. */
    public static Object field(Object object, String name) throws Exception {
        // getDeclaredField only sees fields declared by the runtime class itself. A field
        // inherited from a superclass throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The value of a private static field. */
    public static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Opens the reader on the last opened issue with the main screen's toolbar button. */
    public ReadIssueActivity openReader(LoadedIssue issue) {
        // This must be set before launch, so the toolbar button opens this issue.
        SettingsManager.getInstance().setLastOpenedIssue(issue);
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.buttonToolbarMainAction).performClick();
        // Robolectric only records the started activity, so the test builds it from the recorded
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReadIssueActivity reader = Robolectric.buildActivity(ReadIssueActivity.class, intent).setup().get();
        // The issue reaches the service through a start, which await delivers.
        await(() -> issue.equals(service.getIssue()));
        return reader;
    }

    /** Hands the recorded starts of ReadIssueService to the hosted service, in their order. */
    public void deliverServiceStarts() {
        // Each call removes one recorded start, so this drains the queue. Later calls see only
        // newer starts.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Starts of other services, and every start while no service is hosted, are consumed
            // and lost.
            if (service != null && intent.getComponent().getClassName().equals(ReadIssueService.class.getName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
    }

    /** Installs a system text-to-speech engine, which then is the default one. */
    public static void installTtsEngine() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo engine = new PackageInfo();
        engine.packageName = "device.tts";
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = engine.packageName;
        engine.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        packageManager.installPackage(engine);
        ServiceInfo service = new ServiceInfo();
        service.packageName = engine.packageName;
        service.name = "device.tts.Engine";
        service.applicationInfo = engine.applicationInfo;
        packageManager.addOrUpdateService(service);
        // TextToSpeech finds engines by querying services for this action. Without the filter the
        // installed package stays invisible.
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForService(new ComponentName(engine.packageName, service.name), filter);
    }

    @After
    public void dropSingletons() throws Exception {
        // The service is destroyed before the singletons go, since it may still use them. Clearing
        // the callback keeps later posts away from the destroyed service.
        if (service != null) {
            service.onDestroy();
            TransportControlsToSession.callback = null;
        }
        // The database is closed before its singleton is dropped, otherwise the old instance keeps
        // the database open.
        AccessDatabase.getInstance().close();
        for (Class<?> type : new Class<?>[]{AccessDatabase.class, SettingsManager.class, TTSWrapper.class, HeadsetHelper.class}) {
            dropSingleton(type);
        }
    }

    /** Drops the singleton of the class, so that its next getInstance() builds a new one. */
    public static void dropSingleton(Class<?> type) throws Exception {
        // Every class in the teardown list must have a static field with this name; otherwise
        // teardown fails.
        Field field = type.getDeclaredField("managerInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Only tasks due now run; delayed posts wait until the clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, and the starts of the hosted service, until the condition holds, as
     * the app's worker threads post to the looper.
     */
    public void await(BooleanSupplier condition) {
        waitFor(() -> {
            // Starts are delivered before each check, since the condition may depend on the
            // service having handled one.
            deliverServiceStarts();
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs the main looper until the condition holds, as the app's worker threads post to it. The
     * looper's clock goes on with the time that passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 20 seconds of wall time, not looper time.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            // Advancing the looper clock by 20 ms, the same as the sleep below, lets delayed posts
            // come due at about real pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The sleep gives the worker threads real time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
