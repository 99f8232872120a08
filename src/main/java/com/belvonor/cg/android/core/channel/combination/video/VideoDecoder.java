package com.belvonor.cg.android.core.channel.combination.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.belvonor.cg.android.core.channel.combination.video.h264.VideoDecoderListener;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The running flag is atomic so that start or stop on one thread and the decode loop on another
 * see the same value.
 */
public abstract class VideoDecoder implements Runnable {
    private static final boolean DBG = false;
    private static final String TAG = "Decoder";

    protected int mWidth;
    protected int mHeight;

    protected LinkedBlockingQueue<byte[]> mFrameQueue;
    protected MediaCodec mMediaCodec;
    protected MediaFormat mMediaFormat;
    protected Surface mSurface;
    protected VideoDecoderListener listener;

    /**
     * These are public and not final, so each instance can change them. Worked values: 3 * 1048576
     * + 524288 = 3,670,016 here, and 2 * 1048576 + 524288 = 2,621,440 for the default.
     */
    public int HEIGHT_BIT_RATE = 3 * 1024 * 1024 + 512 * 1024;  //3.5MB

    public int DEFAULT_BIT_RATE = 2 * 1024 * 1024 + 512 * 1024;  //2.5MB
    public int DEFAULT_FRAME_RATE = 60;
    public int DEFAULT_I_FRAME_INTERVAL = 1;

    protected final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Constructs a VideoDecoder.
     *
     * @param surface The surface to render the video to.
     * @param width   Width of the surface.
     * @param height  Height of the surface.
     */
    public VideoDecoder(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    public void setListener(VideoDecoderListener listener) {
        this.listener = listener;
    }

    public void setFrameBlockingQueue(LinkedBlockingQueue<byte[]> frameQueue) {
        mFrameQueue = frameQueue;
    }

    /**
     * Returns the decoder's running state.
     *
     * @return True if the decoder is running, false otherwise.
     */
    public boolean isRunning() {
        return running.get();
    }

    public abstract void start() throws IOException;

    public abstract void stop();

    protected void setRunning(boolean running) {
        this.running.set(running);
    }
}
