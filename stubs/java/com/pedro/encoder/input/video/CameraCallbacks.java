// Stand-in for the rtmp-rtsp-stream-client library (com.pedro.encoder.input.video): camera state callbacks; only the members this app implements.
package com.pedro.encoder.input.video;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public interface CameraCallbacks {
    void onCameraChanged(boolean isFrontCamera);

    void onCameraError(String error);

    void onStartPreviewed(Camera camera);
}
