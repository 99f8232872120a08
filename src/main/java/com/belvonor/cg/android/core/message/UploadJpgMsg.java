package com.belvonor.cg.android.core.message;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UploadJpgMsg extends BaseMsg {


    public UploadJpgMsg(byte[] buffer) {

        super.type = 36;

        // The buffer is stored as given, with no copy; null throws NullPointerException here.
        super.loadLength = (short) buffer.length;
        super.load = buffer;
    }



    /**
     * Sends this object as Gson JSON, not the raw buffer: 10 JSON characters give a 14-byte array
     * starting 00 24.
     */
    public byte[] getBuffer() {
        Gson gson = new Gson();
        String json = gson.toJson(this);

        // 4-byte header: message type and payload length
        ByteBuffer buffer = ByteBuffer.allocate(json.length() + 4)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort( (short) 36)
                .putShort( (short) json.length())
                .put(json.getBytes());
        return buffer.array();
    }
}
