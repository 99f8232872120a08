// Stand-in for the rtmp-rtsp-stream-client library (com.pedro.rtplibrary.rtmp): camera preview through android.hardware.Camera plus a TCP connection to the RTMP server; no media is encoded or sent. Only the members this app calls.
package com.pedro.rtplibrary.rtmp;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pedro.encoder.input.video.CameraCallbacks;
import com.pedro.encoder.input.video.CameraHelper;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Preview: opens the camera of the requested facing, shows it on the SurfaceView's surface when
 * it has one, and reports onStartPreviewed, or onCameraError on failure. Stream: startStream
 * opens a TCP connection to the URL's host and port (1935 by default) on a background thread and
 * reports success or failure on the main thread; stopStream closes it and reports a disconnect.
 */
@SuppressWarnings("deprecation")
public class RtmpCamera1 {

    private static final int DEFAULT_RTMP_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final SurfaceView surfaceView;
    private final ConnectCheckerRtmp connectChecker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraCallbacks cameraCallbacks;

    private Camera camera;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private int previewWidth;
    private int previewHeight;

    // Values from prepareAudio / prepareVideo, kept for the (absent) encoders.
    private int audioBitrate;
    private int sampleRate;
    private boolean stereo;
    private int videoWidth;
    private int videoHeight;
    private int fps;
    private int videoBitrate;
    private int iFrameInterval;
    private int rotation;

    private Socket socket;
    private boolean streamRequested;

    public RtmpCamera1(SurfaceView surfaceView, ConnectCheckerRtmp connectChecker) {
        this.surfaceView = surfaceView;
        this.connectChecker = connectChecker;
    }

    public void setCameraCallbacks(CameraCallbacks callbacks) {
        this.cameraCallbacks = callbacks;
    }

    /** Starts the preview; a running preview with the same facing is only (re)attached. */
    public void startPreview(CameraHelper.Facing facing, int width, int height) {
        if (camera != null && facing == this.facing) {
            try {
                attachSurface(camera);
            } catch (IOException | RuntimeException ignored) {
                // The preview keeps running without a display.
            }
            return;
        }
        stopPreview();
        this.facing = facing;
        this.previewWidth = width;
        this.previewHeight = height;
        openCamera();
    }

    public void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
            // Already stopped; release below still frees the camera.
        }
        camera.release();
        camera = null;
    }

    public boolean isOnPreview() {
        return camera != null;
    }

    /** Flips between back and front; a running preview moves to the other camera. */
    public void switchCamera() {
        CameraHelper.Facing next = facing == CameraHelper.Facing.BACK
                ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
        boolean wasOnPreview = camera != null;
        stopPreview();
        facing = next;
        if (wasOnPreview && !openCamera()) {
            return;
        }
        if (cameraCallbacks != null) {
            cameraCallbacks.onCameraChanged(next == CameraHelper.Facing.FRONT);
        }
    }

    private boolean openCamera() {
        int wanted = facing == CameraHelper.Facing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
            }
        }
        if (id < 0) {
            return cameraError("No " + facing + " camera on this device");
        }
        Camera opened;
        try {
            opened = Camera.open(id);
        } catch (RuntimeException e) {
            return cameraError("Cannot open " + facing + " camera: " + e.getMessage());
        }
        if (opened == null) {
            return cameraError("Cannot open " + facing + " camera");
        }
        applyPreviewSize(opened);
        try {
            attachSurface(opened);
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            opened.release();
            return cameraError("Cannot start preview: " + e.getMessage());
        }
        camera = opened;
        if (cameraCallbacks != null) {
            cameraCallbacks.onStartPreviewed(opened);
        }
        return true;
    }

    private void attachSurface(Camera target) throws IOException {
        SurfaceHolder holder = surfaceView == null ? null : surfaceView.getHolder();
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            target.setPreviewDisplay(holder);
        }
    }

    /** Picks the supported preview size closest to the requested one. */
    private void applyPreviewSize(Camera target) {
        try {
            Camera.Parameters params = target.getParameters();
            Camera.Size best = null;
            if (params.getSupportedPreviewSizes() != null) {
                for (Camera.Size size : params.getSupportedPreviewSizes()) {
                    if (best == null || distance(size) < distance(best)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                target.setParameters(params);
            }
        } catch (RuntimeException ignored) {
            // The camera keeps its default preview size.
        }
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight);
    }

    private boolean cameraError(String message) {
        if (cameraCallbacks != null) {
            cameraCallbacks.onCameraError(message);
        }
        return false;
    }

    /**
     * Only stores the values and returns true, ignoring echoCanceler and noiseSuppressor. The
     * library's prepareAudio sets up the microphone and audio encoder and returns false when that
     * fails.
     */
    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo,
            boolean echoCanceler, boolean noiseSuppressor) {
        this.audioBitrate = bitrate;
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        return true;
    }

    /**
     * Always returns true without configuring anything, whereas the library returns false when its
     * video encoder cannot be prepared.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval,
            int rotation) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.fps = fps;
        this.videoBitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        this.rotation = rotation;
        return true;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval,
            int rotation, int avcProfile, int avcProfileLevel) {
        // avcProfile and avcProfileLevel are dropped here, unlike the library, which hands them to
        // its video encoder.
        return prepareVideo(width, height, fps, bitrate, iFrameInterval, rotation);
    }

    /** Connects to the RTMP server in the background; ignored while a stream is already on. */
    public void startStream(String url) {
        String host;
        int port;
        try {
            URI uri = new URI(String.valueOf(url));
            host = uri.getHost();
            port = uri.getPort() == -1 ? DEFAULT_RTMP_PORT : uri.getPort();
            if (host == null || uri.getScheme() == null
                    || !uri.getScheme().toLowerCase().startsWith("rtmp")) {
                throw new URISyntaxException(String.valueOf(url), "not an rtmp:// URL");
            }
        } catch (URISyntaxException e) {
            mainHandler.post(() -> connectChecker.onConnectionFailedRtmp(
                    "Invalid RTMP url: " + url));
            return;
        }
        synchronized (this) {
            if (streamRequested) {
                return;
            }
            streamRequested = true;
        }
        new Thread(() -> connect(host, port), "RtmpConnect").start();
    }

    private void connect(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            closeQuietly(s);
            synchronized (this) {
                streamRequested = false;
            }
            String reason = "Connect to " + host + ":" + port + " failed: " + e.getMessage();
            mainHandler.post(() -> connectChecker.onConnectionFailedRtmp(reason));
            return;
        }
        synchronized (this) {
            if (!streamRequested) {
                // stopStream came first.
                closeQuietly(s);
                return;
            }
            socket = s;
        }
        // Success is reported after a bare TCP connect, whereas the library reports it only after
        // the RTMP handshake and connect with the server.
        mainHandler.post(connectChecker::onConnectionSuccessRtmp);
    }

    public void stopStream() {
        Socket s;
        synchronized (this) {
            streamRequested = false;
            s = socket;
            socket = null;
        }
        closeQuietly(s);
        connectChecker.onDisconnectRtmp();
    }

    /**
     * Stays false until the background connect succeeds, whereas the library's streaming flag
     * turns true as soon as startStream is called.
     */
    public synchronized boolean isStreaming() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
            // Nothing more to release.
        }
    }
}
