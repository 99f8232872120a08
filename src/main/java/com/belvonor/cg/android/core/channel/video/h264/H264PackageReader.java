/*
 * Reads one length-prefixed package per call: a 4-byte little-endian size followed by that many
 * body bytes. A negative size ends reading with an IOException. A size above 16 MiB is skipped and
 * returned as an empty array, so the caller receives a zero-length package.
 */
package com.belvonor.cg.android.core.channel.video.h264;

import com.belvonor.cg.android.core.channel.video.PackageReader;
import com.belvonor.cg.android.core.channel.video.VideoConnection;
import com.belvonor.cg.android.core.channel.video.util.CodecUtil;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class H264PackageReader extends PackageReader {

    private final static String TAG = "H264PackageReader";
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    private static final int MAX_PACKAGE_SIZE = 16 * 1024 * 1024;
    private static final boolean DBG = false;

    public H264PackageReader(VideoConnection connection, InputStream inputStream) {
        super(connection, inputStream);
    }

    @Override
    public byte[] readPackage() throws IOException {
        byte[] bufferSize = new byte[4];
        stream.readFully(bufferSize);
        // For example, header bytes 10 00 00 00 decode to 16, and 00 00 00 80 decode to a negative
        // number.
        int packageSize = CodecUtil.bufferToInt(bufferSize);

        if (packageSize < 0) {
            LogUtils.eTag(TAG, "invalid package size: " + packageSize);
            throw new IOException("invalid package size: " + packageSize);
        }

        if (packageSize > MAX_PACKAGE_SIZE) {
            LogUtils.eTag(TAG, "TOO MUCH package size: " + packageSize);
            stream.skipBytes(packageSize);
            // Returning an empty array instead of throwing lets the reader keep running after an
            // oversized package.
            return new byte[0];
        }

        byte[] messageBuffer = new byte[packageSize];
        stream.readFully(messageBuffer);

        return messageBuffer;
    }
}
