package com.belvonor.cloudphone;

import com.example.floatingball.MyWindowManager;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of PhoneApp (same package, "Test" prefix). Each test gets a new
 * default EventBus: the old one may hold a main-thread post whose message the previous test's
 * looper dropped, and would then never deliver a background post again. It also forgets the
 * overlay windows' manager, which keeps the WindowManager of the app that first used it.
 */
public class TestPhoneApp extends PhoneApp {

    @Override
    public void onCreate() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field windows = MyWindowManager.class.getDeclaredField("myWindowManager");
            windows.setAccessible(true);
            windows.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
