/*
 * Decodes the AAC frames that the reader puts on the frame queue and plays the resulting PCM. run
 * builds the MediaCodec and a player through start, then loops taking frames with a short poll,
 * decoding each through offerDecoder and writing the PCM to the current player. stopPlay and
 * startPlay drop and rebuild only the player, so decoding can go on without output. stop clears
 * the running flag that ends the loop, then releases the codec and the player.
 */
package com.belvonor.cg.android.core.channel.combination.audio.AAC;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.belvonor.cg.android.core.channel.combination.audio.AudioDecoder;
import com.belvonor.cg.android.core.channel.combination.audio.MyAudioTrack;
import com.blankj.utilcode.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * <p>NAME：AacAudioDecoder </p>
 * <p>AAC类型音频解码器</p>
 * <p>从网关接收码流的格式为AAC，</p>
 */

public class AacAudioDecoder extends AudioDecoder {
    private static final String TAG = AacAudioDecoder.class.getName();
    private static final boolean DBG = false;

    MediaCodec.BufferInfo bufferInfo;
    ByteBuffer[] inputBuffers = null;
    ByteBuffer[] outputBuffers = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    /**
     * Defaults used by the connection when it has no format yet.
     */
    public static final int KEY_CHANNEL_COUNT = 2;                  //音频通道数
    public static final int KEY_SAMPLE_RATE = 44100;                //音频采样率帧率
    private MyAudioTrack mPlayer;
    private PollTimeCallback callback;

    public AacAudioDecoder(int sampleRate, int channelCount, int streamType, PollTimeCallback callback) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mStreamType = streamType;
        this.callback = callback;
    }

    /**
     * Implemented by AACAudioConnection, which answers from the last time its reader reported
     * queueing a frame.
     */
    interface PollTimeCallback {
        boolean IsTimeOut(long nowTime);
    }

    /**
     * 解码一帧AAC数据
     *
     * @param frame AAC帧
     * @return 解码后的PCM数据
     * @throws IOException
     * @throws IllegalStateException
     */
    public byte[] offerDecoder(byte[] frame) throws IOException, IllegalStateException {
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
        // A timeout of -1 blocks until the codec frees an input buffer, so this call can wait
        // indefinitely; the whole frame must fit in one input buffer.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            //写入数据
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frame);
            // Each frame is queued in full with presentation time 0; the codec reads the ADTS
            // header that start enabled.
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, frame.length,
                    0, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
        }
        // 获取解码后的数据
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Waits at most 10 microseconds for the first output and then drains whatever else is
        // ready without waiting, so the PCM returned may belong to earlier frames and may be
        // empty.
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10);
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] data = new byte[bufferInfo.size];
            outputBuffer.get(data);
            outputStream.write(data);
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }

        // The stream is reset after copying, so each call returns only the PCM drained in that
        // call.
        byte[] pcmData = outputStream.toByteArray();
        outputStream.flush();
        outputStream.reset();
        return pcmData;
    }

    /**
     * 关闭音频解码器
     */
    public void close() {
        LogUtils.iTag(TAG, "关闭音频解码器");
        try {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Marked running before the codec exists, so a stop called during start still ends the
        // loop.
        setRunning(true);
        try {
            start();

            Thread.sleep(50);

            while (isRunning()) {
                // The 10 ms poll timeout lets the loop notice a cleared running flag soon after
                // stop without needing a frame.
                byte[] frame = mFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    //解码数据。
                    byte[] pcmData = offerDecoder(frame);
                    // Copied to a local because stopPlay on another thread can null the field
                    // between the check and the write.
                    MyAudioTrack player = mPlayer;
                    if (pcmData != null && player != null) {
                        player.playAudioTrack(pcmData, 0, pcmData.length);
                    }
                }
            }
        } catch (IOException e) {
            // Any of these exceptions ends the thread; the connection only learns of it through
            // its own reader or writer callbacks.
            LogUtils.eTag(TAG, "音频编码器异常，IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            LogUtils.eTag(TAG, "音频编码器异常，InterruptedException: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogUtils.eTag(TAG, "音频编码器异常，IllegalStateException: " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void start() throws IOException {
        LogUtils.iTag(TAG, "启动音频编码线程。");
        // Called from run on the decoder thread, so a new codec and player are created each time a
        // decoder thread starts.
        mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{18, 18}));
        // Input frames are expected to carry ADTS headers, matching how offerDecoder queues each
        // frame whole.
        mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);

        mMediaCodec.configure(mediaFormat, null, null, 0);
        mMediaCodec.start();

        startPlay();
    }

    @Override
    public void stop() {
        LogUtils.iTag(TAG, "关闭音频解码器。");
        // Only the first call after start does the work; later calls return at once.
        if (!isRunning()) {
            return;
        }
        // The flag is cleared before the codec is released so the loop stops taking frames.
        setRunning(false);
        close();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void startPlay() {
        LogUtils.iTag(TAG, "startPlay: " + mStreamType);
        if (mMediaCodec != null) {
            // Playback is set up as 16-bit PCM at mSampleRate, mono for a one-channel stream and
            // stereo otherwise. Nothing is created until start() has made the codec.
            mPlayer = new MyAudioTrack(mSampleRate, mChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mStreamType);
            mPlayer.init();
        }
    }

    @Override
    public void stopPlay() {
        // Releasing and clearing the player makes run skip playback until startPlay creates a new
        // one.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
