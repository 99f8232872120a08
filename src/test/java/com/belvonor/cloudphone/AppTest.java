package com.belvonor.cloudphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Small helpers shared by the tests. */
public final class AppTest {

    private AppTest() {
    }

    /**
     * Robolectric starts every test at the same clock time, so a guarded tap in one test would
     * count as a fast repeat of the last tap of the test before; this forgets that tap.
     */
    public static void forgetLastClick() throws Exception {
        java.lang.reflect.Field last = com.belvonor.cloudphone.utils.FastClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds of real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Steps a test takes, which may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps and returns what any thread threw uncaught meanwhile, which would crash the app. */
    public static List<Throwable> crashesDuring(Steps steps) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }
}
