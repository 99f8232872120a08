/*
 * Switches the flash of an open legacy Camera between torch and off through one shared helper that
 * edits the camera parameters and writes them back.
 */
package com.belvonor.cloudphone.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * 旧版相机（android.hardware.Camera）的闪光灯开关。
 */
public class Camera1Manager {

    public static void turnLightOn(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static void turnLightOff(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private static void setFlashMode(Camera camera, String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // The write is skipped when the device reports no flash modes (null list), lacks the mode,
        // or already uses it, so setParameters only runs for a real change.
        if (modes != null && modes.contains(mode) && !mode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
