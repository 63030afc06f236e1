package ch.garlevo.ws.garlevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.HeadsetHelper;
import ch.garlevo.ws.garlevo.util.SettingsManager;
import ch.garlevo.ws.garlevo.util.TTSWrapper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app under Robolectric. A device starts every app process afresh;
 * here the JVM stays, so the app's singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void dropSingletons() throws Exception {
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
