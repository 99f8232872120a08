/*
 * Ties a video stream's lifetime to a surface: each new surface gets a fresh H264Decoder, decoding
 * worker and connection to the fixed server address, and all of them share one frame queue that
 * the connection fills and the worker drains. Surface callbacks only build objects and hand start
 * or teardown to a new thread, so they return before any network or codec work. Start and teardown
 * each act on the objects that are current when their runnable is built, and connection results go
 * to the status listener. The activity lifecycle callbacks do nothing.
 */
package com.belvonor.cg.android.core.channel.video;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.belvonor.cg.android.core.channel.video.h264.H264Decoder;
import com.belvonor.cg.android.core.channel.video.h264.H264DecoderThread;
import com.belvonor.cg.android.core.channel.video.h264.H264VideoConnection;
import com.belvonor.cg.android.core.socket.SocketLifecycleListener;
import com.blankj.utilcode.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class VideoChannelLifecycleObserver implements LifecycleObserver {
    private static final String TAG = "VideoChannelLifecycle";
    private static final boolean DBG = false;

    private static final int CREATE = 0;
    private static final int Destroyed = 1;
    private static final int OTHER = -1;


    private final Application application;
    private final Handler mHandler;
    private final DestroyedRunnable destroyedRunnable;
    private final CreateRunnable createRunnable;
    private final String serverIP;
    private final int serverPort;
    private int surfaceViewType = OTHER;
    private DecoderThread decoderThread;
    private Decoder decoder;
    private VideoConnection videoConnection;
    /**
     * Created once and kept for every surface, so each new connection and worker use the same
     * queue, and frames still queued from an earlier stream stay in it.
     */
    private BlockingQueue<byte[]> rawFrameQueue = new LinkedBlockingDeque<>();
    private DecoderThread2 decoderThread2;
    /**
     * Set when teardown starts running and cleared by surfaceCreated; this flag and
     * isSurfaceDestroyed are only read for logging.
     */
    private boolean isDestroyedRunnable = false;
    private boolean isSurfaceDestroyed = false;
    private SocketLifecycleListener socketLifecycleListener = null;
    private VideoChannelStatusListener videoChannelStatusListener;


    public VideoChannelLifecycleObserver(Application application, final String ip, final int port) {
        this.application = application;
        serverIP = ip;
        serverPort = port;

        // A dedicated looper thread backs mHandler; it is started here, and nothing in this class
        // quits it.
        final HandlerThread handlerThread = new HandlerThread("VideoHandler");
        handlerThread.start();
        this.mHandler = new Handler(handlerThread.getLooper());
        // These runnables are built before any surface exists, so they capture a null
        // decoderThread2 and a null videoConnection.
        this.destroyedRunnable = new DestroyedRunnable();
        this.createRunnable = new CreateRunnable();
    }

    public void setSocketLifecycleListener(SocketLifecycleListener socketLifecycleListener) {
        this.socketLifecycleListener = socketLifecycleListener;
    }
    public void setVideoChannelStatusListener(VideoChannelStatusListener listener) {
        this.videoChannelStatusListener = listener;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void activityCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void activityDestroy() {
    }


    public void surfaceCreated(SurfaceHolder surfaceHolder, int width, int height) {
        // The decoder renders to this surface at the given size, and the worker reads from the
        // same rawFrameQueue that the connection writes to.
        decoder = new H264Decoder(surfaceHolder.getSurface(), width, height);
        decoderThread2 = new H264DecoderThread(decoder, rawFrameQueue);
        videoConnection = new H264VideoConnection(serverIP, serverPort, rawFrameQueue);
        // The connection reports its close and read errors to the same listener.
        videoConnection.setVideoChannelStatusListener(videoChannelStatusListener);
        LogUtils.iTag(TAG, "surfaceCreated: " + "isDestroyedRunnable：" + isDestroyedRunnable + "  isSurfaceDestroyed: " + isSurfaceDestroyed);
        // The runnable is built after the fields above are set, so it captures this surface's
        // worker and connection; running it on a new thread lets the callback return before open()
        // completes.
        new Thread(new CreateRunnable()).start();
        isDestroyedRunnable = false;
        isSurfaceDestroyed = false;
    }

    @Deprecated
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes are ignored, so the decoder keeps the width and height it was given in
        // surfaceCreated.
        return;
    }


    /**
     * Teardown runs on its own thread and acts on the decoderThread2 and videoConnection of the
     * surface being destroyed, even when a new surface has replaced them by then.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        new Thread(new DestroyedRunnable()).start();
        isSurfaceDestroyed = true;

    }

    /**
     * Starts decoding before opening the connection, so the consumer is already running when
     * frames arrive. It acts on the decoderThread2 and videoConnection current when it is made.
     */
    class CreateRunnable implements Runnable {
        private final DecoderThread2 decoderThread2 = VideoChannelLifecycleObserver.this.decoderThread2;
        private final VideoConnection videoConnection = VideoChannelLifecycleObserver.this.videoConnection;

        @Override
        public void run() {
            Log.d(TAG, "CreateRunnable: ");
            // This runs whether or not open() later succeeds; only the teardown runnable calls
            // stop on the worker.
            decoderThread2.start();
            boolean result;
            result = videoConnection.open();

            Log.d(TAG, "surfaceCreated: result :" +result);
            if (result) {
                // The listener field is read when the result is known rather than captured, so a
                // listener set after surfaceCreated still receives the result.
                if (videoChannelStatusListener!=null)
                    videoChannelStatusListener.onConnect();
                Log.d("surfaceOnConnect", "surfaceCreated: result :" +result);
            } else {
                if (videoChannelStatusListener!=null)
                    videoChannelStatusListener.onConnectFail();
            }


        }
    }




    /**
     * Stops the decoding worker before closing the connection; the null checks cover a teardown
     * that runs with no earlier surfaceCreated, when the captured fields are null.
     */
    class DestroyedRunnable implements Runnable {
        private final DecoderThread2 decoderThread2 = VideoChannelLifecycleObserver.this.decoderThread2;
        private final VideoConnection videoConnection = VideoChannelLifecycleObserver.this.videoConnection;

        @Override
        public void run() {
            isDestroyedRunnable = true;
            Log.d(TAG, "DestroyedRunnable: ");

            if (decoderThread2 != null) {
                decoderThread2.stop();
            }
            // close() is skipped when the socket is null, already closed or never connected, so a
            // second teardown of the same connection does not close it again.
            if (videoConnection != null && videoConnection.isConnected()) {
                videoConnection.close();
            }

            if (decoderThread != null) {
                decoderThread.stopSelf();
            }
        }
    }


}
