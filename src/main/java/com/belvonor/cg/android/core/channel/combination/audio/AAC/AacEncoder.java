/*
 * Runs an AAC-LC encode loop on a thread of its own. PCM chunks are polled from the inherited
 * frame queue and copied into MediaCodec input buffers, and after each attempt the finished output
 * is drained, given a 7-byte ADTS header and handed to the listener. start() sets the running flag
 * before it launches the thread, while stop() only clears the flag. The codec is created, stopped
 * and released on the encode thread. Rate and channel count come from AudioRecorder, so the header
 * fields match the recorded PCM.
 */
package com.belvonor.cg.android.core.channel.combination.audio.AAC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.belvonor.cg.android.core.channel.combination.audio.AudioEncoder;
import com.belvonor.cg.android.core.channel.combination.audio.AudioRecorder;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * <p>AAC编码器</p>
 * <p>从帧队列取出录音 PCM，用 MediaCodec 编码为 AAC-LC，加 ADTS 头后交给 EncoderListener。</p>
 * <p>采样率、通道数与 AudioRecorder 一致。</p>
 */
public class AacEncoder extends AudioEncoder {
    private static final String TAG = "AacEncoder";
    /**
     * Target bitrate in bits per second for the codec format, so 64000 is 64 kbit/s.
     */
    private static final int BIT_RATE = 64000;
    /** ADTS 采样率索引表 */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public interface EncoderListener {
        void onAacFrame(byte[] data);
    }

    /**
     * Volatile because it is set from the caller's thread and read on the encode thread; while it
     * is null, output frames are drained and dropped.
     */
    private volatile EncoderListener mListener;

    public AacEncoder() {
        mSampleRate = AudioRecorder.SAMPLE_RATE;
        mChannelCount = AudioRecorder.CHANNEL_COUNT;
    }

    public void setEncoderListener(EncoderListener listener) {
        mListener = listener;
    }

    /**
     * 在新线程中开始编码
     */
    @Override
    public void start() {
        setRunning(true);
        new Thread(this, TAG).start();
    }

    /**
     * 停止编码，编码线程退出时释放编码器
     */
    @Override
    public void stop() {
        setRunning(false);
    }

    @Override
    public void run() {
        try {
            mMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannelCount);
            mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (isRunning()) {
                // The 10 ms poll makes the loop check isRunning() often, so stop() takes effect
                // soon even when no audio arrives.
                byte[] pcm = mFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                // A PCM chunk can be larger than one input buffer, so it is fed in pieces; e.g. a
                // 3528-byte chunk with 2048-byte buffers goes in as 2048 and then 1480 bytes.
                for (int off = 0; pcm != null && off < pcm.length && isRunning(); ) {
                    int index = mMediaCodec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer input = mMediaCodec.getInputBuffer(index);
                        int size = Math.min(input.remaining(), pcm.length - off);
                        input.put(pcm, off, size);
                        // The presentation time is the monotonic clock in microseconds at the
                        // moment of queueing, not a value counted from samples.
                        mMediaCodec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
                        off += size;
                    }
                    // Draining between pieces frees output buffers, so the codec keeps accepting
                    // input while a large chunk is fed.
                    drain(info);
                }
                // Drains even when the poll returned nothing, so frames still inside the codec
                // keep coming out.
                drain(info);
            }
        } catch (IOException | IllegalStateException e) {
            LogUtils.eTag(TAG, "音频编码器异常: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for whoever owns the thread; the finally block still
            // releases the codec.
            Thread.currentThread().interrupt();
        } finally {
            if (mMediaCodec != null) {
                try {
                    // stop() can throw when the codec never started, so it is guarded and
                    // release() is still reached.
                    mMediaCodec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mMediaCodec.release();
            }
        }
    }

    /**
     * 取出已编码的 AAC 帧，加 ADTS 头后回调
     */
    private void drain(MediaCodec.BufferInfo info) {
        int index;
        // A timeout of 0 returns at once, and any negative result, such as no output yet or a
        // format change, ends this pass.
        while ((index = mMediaCodec.dequeueOutputBuffer(info, 0)) >= 0) {
            EncoderListener listener = mListener;
            // The codec-config buffer is skipped because each ADTS header already carries the
            // profile, rate index and channel count.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && listener != null) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(index);
                // Seven bytes in front are kept for the header, and the payload is copied in at
                // index 7, starting from the buffer's own offset.
                byte[] frame = new byte[info.size + 7];
                addAdtsHeader(frame);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                listener.onAacFrame(frame);
            }
            // Every dequeued buffer is released, including skipped ones, so the codec does not run
            // out of output buffers.
            mMediaCodec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * 写入 7 字节 ADTS 头（AAC-LC，无 CRC）
     */
    private void addAdtsHeader(byte[] frame) {
        // Index 4 (44100 Hz) is kept when the rate is not found in the table.
        int freqIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == mSampleRate) {
                freqIndex = i;
            }
        }
        // The ADTS frame length counts the header too, so 200 payload bytes give 207.
        int length = frame.length;
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // These two bytes hold the 0xFFF sync word, then MPEG-4, layer 0 and the protection-absent
        // bit that means no CRC.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // Worked for 44100 Hz mono: LC is profile 2, which gives object type 1, so
        // (1<<6)+(4<<2)+(1>>2) = 0x50.
        frame[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (mChannelCount >> 2));
        // For length 207 with one channel this gives (1<<6)+(207>>11) = 0x40, and the next two
        // bytes become 207>>3 = 0x19 and ((207&7)<<5)+0x1F = 0xFF.
        frame[3] = (byte) (((mChannelCount & 3) << 6) + (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) (((length & 7) << 5) + 0x1F);
        // The low bits of the previous byte and this byte set buffer fullness to 0x7FF, meaning
        // variable rate, and mark one raw data block per frame.
        frame[6] = (byte) 0xFC;
    }
}
