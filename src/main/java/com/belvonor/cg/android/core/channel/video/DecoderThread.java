/*
 * Thread that owns a decoder's life: it starts the decoder, feeds it each byte array taken from
 * the shared queue in queue order, and stops it when the loop ends.
 */
package com.belvonor.cg.android.core.channel.video;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @deprecated Use {@link DecoderThread2} instead
 */
@Deprecated
public class DecoderThread extends Thread {

    private static final String TAG = "DecoderThread";
    private final AtomicBoolean running = new AtomicBoolean(false);
    private static final boolean DBG = false;
    private Decoder decoder;
    private BlockingQueue<byte[]> frameQueue;

    public DecoderThread(Decoder decoder, BlockingQueue<byte[]> frameQueue) {
        this.decoder = decoder;
        this.frameQueue = frameQueue;
    }

    @Override
    public void run() {
        running.set(true);
        try {
            decoder.start();
            byte[] data;
            while (true) {
                // take() blocks while the queue is empty; the interrupt sent by stopSelf wakes it
                // with InterruptedException, which ends the loop.
                data = frameQueue.take();
                if (data != null) {
                    decoder.onFrame(data, 0, data.length);
                } else {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so code that checks this
            // thread afterwards still sees that it was interrupted.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including an IOException thrown by start(), so stop() is
            // called even when the decoder never began decoding.
            decoder.stop();
        }
    }

    public void stopSelf() {
        running.set(false);
        this.interrupt();
    }


}
