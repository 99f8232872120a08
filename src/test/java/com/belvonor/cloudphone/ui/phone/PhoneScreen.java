package com.belvonor.cloudphone.ui.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvonor.cg.android.core.Phone;
import com.belvonor.cloudphone.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens the phone screen as the app does, standing in for what a device's display gives it. */
public final class PhoneScreen {

    /** The H.264 units the screen's decoder took. */
    public static final AtomicInteger videoUnits = new AtomicInteger();

    private PhoneScreen() {
    }

    /**
     * Builds PhoneActivity with the intent, with the codecs a device has, and creates the surface
     * of its SurfaceView (Robolectric's holder has none and calls no callback).
     */
    public static ActivityController<PhoneActivity> open(Intent intent) {
        Phone.registerCodecs((mime, data) -> {
            if (mime.equals("video/avc")) {
                videoUnits.incrementAndGet();
            }
        });
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, intent).setup();
        SurfaceView view = controller.get().findViewById(R.id.phone_surface);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }
}
