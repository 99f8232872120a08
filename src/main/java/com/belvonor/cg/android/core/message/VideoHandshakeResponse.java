package com.belvonor.cg.android.core.message;

import java.security.InvalidParameterException;

public class VideoHandshakeResponse extends BaseMsg{

    /**
     * Rejects a null or zero-length payload, so an empty handshake reply is never built.
     */
    public VideoHandshakeResponse(byte[] jsonBytes) {
        if(jsonBytes == null || jsonBytes.length <= 0){
            throw new InvalidParameterException("jsonBytes is empty.");
        }
        this.type = MSG_TYPE_HANDSHAKE_RESPONSE;
        // The cast keeps only 16 bits, so a 40000-byte payload gives -25536.
        this.loadLength = (short)jsonBytes.length;
        this.load = jsonBytes;
    }

    /**
     * parse method
     *
     * @param loadLength length of data
     * @param data       data to parse
     * @return the object after parse
     */
    public static VideoHandshakeResponse parse(int loadLength, byte[] data) {
        // loadLength is not checked against data.length.
        if(data == null){
            throw new InvalidParameterException("parse data can't be null");
        }
        return new VideoHandshakeResponse(data);
    }
}
