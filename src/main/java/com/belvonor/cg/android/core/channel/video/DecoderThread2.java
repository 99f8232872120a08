/*
 * Base for decoding workers that share one decoder and one frame queue; subclasses decide how
 * start and stop run the decoding, with a protected running flag they can use to track it.
 */
package com.belvonor.cg.android.core.channel.video;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DecoderThread2 implements Runnable {
    private static final String TAG = "DecoderThread2";
    private static final boolean DBG = false;
    protected final AtomicBoolean running = new AtomicBoolean(false);
    protected Decoder decoder;
    protected BlockingQueue<byte[]> frameQueue;

    public DecoderThread2(Decoder decoder, BlockingQueue<byte[]> frameQueue) {
        this.decoder = decoder;
        this.frameQueue = frameQueue;
    }

    public abstract void start();

    public abstract void stop();


}
