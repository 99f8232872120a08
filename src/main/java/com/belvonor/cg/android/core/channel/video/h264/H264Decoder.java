/*
 * Decodes H.264 NAL units with a MediaCodec AVC decoder that draws its output straight onto the
 * Surface given at construction. start must run before onFrame or stop, because it creates and
 * configures the codec that both of them use. Each onFrame call blocks until it can queue one
 * unit, drains whatever output is ready to the surface, and posts a wait-view refresh event when
 * the unit looks like an IDR slice. stop releases the codec.
 */
package com.belvonor.cg.android.core.channel.video.h264;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cg.android.core.SocketMessageTypes;
import com.belvonor.cg.android.core.channel.video.Decoder;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class H264Decoder implements Decoder {

    private final static String TAG = "H264Decoder";
    private final static boolean DBG = false;
    /**
     * Surface, width and height are fixed by the constructor; mediaCodec and mediaFormat stay null
     * until start runs.
     */
    private Surface surface;
    private MediaCodec mediaCodec;
    private MediaFormat mediaFormat;
    private int width;
    private int height;

    public H264Decoder(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    @Override
    public void start() throws IOException {
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // DEFAULT_BIT_RATE, DEFAULT_FRAME_RATE and DEFAULT_I_FRAME_INTERVAL are not declared in
        // this class, so they are constants inherited from the Decoder interface.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);

        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Passing the surface makes the decoder render frames itself, so no output bytes are read
        // here; the null crypto argument and flags 0 configure a plain, unencrypted decoder.
        mediaCodec.configure(mediaFormat, surface, null, 0);
        mediaCodec.start();
    }

    @Override
    public void stop() {
        try {
            mediaCodec.stop();
        } catch (IllegalStateException ex) {
            LogUtils.eTag(TAG, "stop: mediaCodec stop -" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // release sits in finally so the codec is freed even when stop throws because the
            // codec was not running.
            mediaCodec.release();
        }
    }

    @Override
    public void onFrame(byte[] buf, int offset, int length) {
        String hex = CodecUtil.bytesToHex(buf);
        CodecUtil.split(buf, new byte[]{0x0, 0x0, 0x0, 0x1});

        // The index returned by dequeueInputBuffer selects a slot in this array.
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();

        try {
            // A timeout of -1 waits indefinitely for a free input buffer, so this call can stall
            // its thread while the decoder is busy.
            int index = this.mediaCodec.dequeueInputBuffer(-1);
            if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                buffer.put(buf, 0, buf.length);
                // Byte 4 is the NAL header after a 4-byte start code; for example, 0x67 & 0x1F = 7
                // (SPS). The codec-config flag makes MediaCodec treat these units as stream
                // parameters rather than picture data.
                if (buf[4] == 0x67 || buf[4] == 0x68) {//sps或pps
                    mediaCodec.queueInputBuffer(index, 0, buf.length, System.currentTimeMillis(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                } else {
                    mediaCodec.queueInputBuffer(index, 0, buf.length, System.currentTimeMillis(), 0);
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The first wait is up to 100 microseconds; the loop then polls with timeout 0.
                // Any negative index, including format-changed codes, ends draining.
                int outIndex = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 100L);
                while (outIndex >= 0) {
                    // render every decoded frame to the surface
                    this.mediaCodec.releaseOutputBuffer(outIndex, true);
                    outIndex = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }

                // IDR frame (NAL type 0x65) received
                if (hex.indexOf("65") == 8) {
                    EventBus.getDefault().post(new EventMessageInfo<>("", SocketMessageTypes.REFRESH_PHONE_ACTIVITY_WAIT_VIEW));
                }
            } else {
                LogUtils.eTag(TAG, "IN buffer invalid");
            }
        } catch (IllegalStateException ex) {
            // If the codec is stopped or released during the call, the unit is dropped and only
            // logged.
            LogUtils.eTag(TAG, "onFrame: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
