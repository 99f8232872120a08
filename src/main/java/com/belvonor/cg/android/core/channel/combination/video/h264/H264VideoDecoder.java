/*
 * Configures an Android MediaCodec H.264 ("video/avc") decoder that renders to a Surface, and runs
 * as a Runnable draining a shared frame queue into it. run() calls start() to build the format and
 * codec, then loops while the running flag is set, feeding each frame to onFrame. stop() only
 * clears that flag, so the loop ends within one 10 ms poll and the finally block stops and
 * releases the codec on the decoder thread. Whenever a frame carrying SPS/PPS data is queued, the
 * listener is notified.
 */
package com.belvonor.cg.android.core.channel.combination.video.h264;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.belvonor.cg.android.core.channel.combination.video.VideoDecoder;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class H264VideoDecoder extends VideoDecoder {
    private static final String TAG = "H264VideoDecoder";
    private static final boolean DBG = false;
    /**
     * Static, so every constructor call overwrites it for all instances, and start() reads the
     * most recently supplied value.
     */
    private static String mResolution = "";
    public static final String PHONE_DEFINITION_VALUE_SD = "SD";
    public static final String PHONE_DEFINITION_VALUE_HD = "HD";
    public static final String PHONE_DEFINITION_VALUE_FHD = "FHD";


    public H264VideoDecoder(Surface surface, int width, int height, String resolution) {
        super(surface, width, height);
        mResolution = resolution;
    }

    @Override
    public void start() throws IOException {
        mMediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);

        // "SD" gives 200000 bps and "HD" gives 4000000 bps; any other value, including null, gives
        // 7000000 bps plus AVC level 3.2.
        if(TextUtils.equals(mResolution, PHONE_DEFINITION_VALUE_SD)){//流畅
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 200000);
        } else if(TextUtils.equals(mResolution, PHONE_DEFINITION_VALUE_HD)){//高清
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        } else{//原画
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 7000000);
            mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        }

        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);
        mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        // The value is in microseconds, so 1000000 means the previous frame is repeated after one
        // second without input.
        mMediaFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L);

        // Both values come from the "cloud_phone" preferences. Rotation defaults to 0 and is
        // applied only when isTablet is false, which is also its default.
        int rotationDegrees = SPUtils.getInstance("cloud_phone").getInt("rotation-degrees", 0);
        boolean isTablet = SPUtils.getInstance("cloud_phone").getBoolean("isTablet");
        if(!isTablet){
            mMediaFormat.setInteger(MediaFormat.KEY_ROTATION, rotationDegrees);
        }

        mMediaCodec = MediaCodec.createDecoderByType("video/avc");
        // Passing mSurface makes decoded frames render directly to it; there is no crypto and
        // flags are 0, so the codec acts as a decoder.
        mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
        mMediaCodec.start();

    }

    @Override
    public void stop() {
        // Calling stop() again after the flag is cleared does nothing.
        if (!isRunning()) {
            return;
        }

        setRunning(false);
    }

    @Override
    public void run() {
        setRunning(true);

        try {
            start();
            Thread.sleep(50L);
            while (isRunning()) {
                // Waits up to 10 ms, so a cleared running flag is noticed quickly; null means no
                // frame arrived in that time.
                byte[] temp = mFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                if (temp != null) {
                    onFrame(temp, 0, temp.length);
                }
            }
        } catch (IOException e) {
            LogUtils.eTag(TAG, "run: IOException -" + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            LogUtils.eTag(TAG, "run: InterruptedException -" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            LogUtils.eTag(TAG, "run: IllegalArgumentException -" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogUtils.eTag(TAG, "run: IllegalStateException -" + e.getMessage());
            e.printStackTrace();
        } finally {

            // Runs on every exit path, including exceptions, so the codec is stopped and released
            // on the decoder thread.
            try {
                // Null when creating the codec in start() failed.
                if (mMediaCodec != null) {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                }
            } catch (IllegalStateException e) {
                LogUtils.eTag(TAG, "run: MediaCodec release -" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void onFrame(byte[] buf, int offset, int length) {

        // 获取输入buffer index
        LogUtils.dTag(TAG, "onFrame: offset " + offset + " length " + length);
        boolean isFirstFrame = false;
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        // The timeout is in microseconds (10 µs); a negative index means no input buffer is free,
        // so this frame is dropped but pending output is still drained below.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buf, 0, buf.length);
            // Byte 4 follows a 4-byte start code 00 00 00 01; 0x67 and 0x68 are the H.264 SPS and
            // PPS NAL headers. For example, 00 00 00 01 67 … is queued with
            // BUFFER_FLAG_CODEC_CONFIG.
            if (buf[4] == 0x67 || buf[4] == 0x68) {
                // 说明是第一帧数据。第一帧必须放CONFIG数据。
                isFirstFrame = true;
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, buf.length, System.currentTimeMillis(),
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            } else {
                // Instructs the decoder to decode a frame and display it when complete.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, buf.length, System.currentTimeMillis(), 0);
            }
        }

        // 获取输出Buffer Index
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The first wait is 10 µs, then the loop polls with a zero timeout until no output is
        // ready. Each buffer is released with render=true so it is drawn on the surface; negative
        // status codes end the loop.
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10);

        while (outputBufferIndex >= 0) {
            // 将一帧显示在surface上面。
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
        // This is set only when a config frame was actually queued, so the listener fires on every
        // SPS/PPS frame that got an input buffer, not just the first.
        if (isFirstFrame) {
            LogUtils.dTag(TAG, "解析第一帧数据。");
            // 说明第一帧数据解析成功了，通知监听者。
            if (listener != null) {
                listener.onInitBuffer();
            }
        }
    }

}
