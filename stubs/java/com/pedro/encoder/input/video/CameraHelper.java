// Stand-in for the rtmp-rtsp-stream-client library (com.pedro.encoder.input.video): camera facing values; only the members this app uses.
package com.pedro.encoder.input.video;

public final class CameraHelper {

    private CameraHelper() {
    }

    public enum Facing {
        BACK, FRONT
    }
}
