/*
 * Contract for a video decoder that is started once, fed frames as byte ranges through onFrame,
 * and then stopped, plus mime type and default encoding constants that implementations share.
 */
package com.belvonor.cg.android.core.channel.video;

import java.io.IOException;

public interface Decoder {
    String MIMETYPE_VIDEO_AVC = "video/avc"; // H.264 Advanced Video
    String MIMETYPE_VIDEO_HEVC = "video/hevc";

    String H265_MIME_TYPE = "hvac";
    String H264_MIME_TYPE = "video/avc";


    String MIME_TYPE = "OMX.google.h264.decoder";
    int DEFAULT_FRAME_RATE = 30; // 30 fps
    int DEFAULT_I_FRAME_INTERVAL = 1;
    int DEFAULT_BIT_RATE = 10000000;


    void start() throws IOException;

    void stop();

    void onFrame(byte[] buf, int offset, int length);

}
