package ch.garlevo.ws.garlevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.HeadsetHelper;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;
import ch.garlevo.ws.garlevo.util.TTSWrapper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Base of the tests that run the app under Robolectric. A device starts every app process afresh;
 * here the JVM stays, so the app's singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The one ReadIssueService of the app. Robolectric only records started services and gives
     * bound ones no binder, so the tests play the device: they create the service, hand its binder
     * to bindService and pass every recorded start to its onStartCommand.
     */
    protected ReadIssueService service;

    public ReadIssueService hostReadIssueService() {
        service = Robolectric.buildService(ReadIssueService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ReadIssueService.class), service.onBind(null));
        return service;
    }

    /** Hands the recorded starts of ReadIssueService to the hosted service, in their order. */
    public void deliverServiceStarts() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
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
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForService(new ComponentName(engine.packageName, service.name), filter);
    }

    @After
    public void dropSingletons() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        AccessDatabase.getInstance().close();
        for (Class<?> type : new Class<?>[]{AccessDatabase.class, SettingsManager.class, TTSWrapper.class, HeadsetHelper.class}) {
            dropSingleton(type);
        }
    }

    /** Drops the singleton of the class, so that its next getInstance() builds a new one. */
    public static void dropSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("managerInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, and the starts of the hosted service, until the condition holds, as
     * the app's worker threads post to the looper.
     */
    public void await(BooleanSupplier condition) {
        waitFor(() -> {
            deliverServiceStarts();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
