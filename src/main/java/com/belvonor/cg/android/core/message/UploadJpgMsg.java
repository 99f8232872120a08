package com.belvonor.cg.android.core.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UploadJpgMsg extends BaseMsg {


    public UploadJpgMsg(byte[] buffer) {

        super.type = MSG_TYPE_UPLOAD_JPG_PHOTO_C2S;

        // The buffer is stored as given, with no copy; null throws NullPointerException here.
        super.loadLength = (short) buffer.length;
        super.load = buffer;
    }



    /**
     * The whole frame of this packet: a 10-byte buffer gives a 14-byte array starting 00 24 00 0A.
     */
    public byte[] getBuffer() {
        // 4-byte header: message type and payload length
        ByteBuffer buffer = ByteBuffer.allocate(load.length + 4)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort(MSG_TYPE_UPLOAD_JPG_PHOTO_C2S)
                .putShort(loadLength)
                .put(load);
        return buffer.array();
    }
}
