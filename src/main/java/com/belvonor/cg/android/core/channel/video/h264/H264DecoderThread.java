/*
 * Feeds byte arrays from a blocking queue to a Decoder on a thread named "H264DecoderThread".
 * start() sets the shared running flag before it launches the thread. The loop polls every 10 ms,
 * so clearing the flag ends it soon, and decoder.stop() runs in the finally block even when
 * decoder.start() threw.
 */
package com.belvonor.cg.android.core.channel.video.h264;

import com.belvonor.cg.android.core.channel.video.Decoder;
import com.belvonor.cg.android.core.channel.video.DecoderThread2;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * H264解码线程：从帧队列取出数据交给解码器，直到 stop() 清除运行标志。
 */
public class H264DecoderThread extends DecoderThread2 {

    public H264DecoderThread(Decoder decoder, BlockingQueue<byte[]> frameQueue) {
        super(decoder, frameQueue);
    }

    /**
     * 在新线程中启动解码循环
     */
    @Override
    public void start() {
        running.set(true);
        new Thread(this, "H264DecoderThread").start();
    }

    /**
     * 清除运行标志，解码循环最多 10ms 后退出并停止解码器
     */
    @Override
    public void stop() {
        running.set(false);
    }

    @Override
    public void run() {
        try {
            decoder.start();
            while (running.get()) {
                byte[] data = frameQueue.poll(10, TimeUnit.MILLISECONDS);
                // A timed-out poll yields null, which is skipped, and each frame is passed whole
                // from offset 0.
                if (data != null) {
                    decoder.onFrame(data, 0, data.length);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            decoder.stop();
        }
    }
}
