/*
 * Builds the audio channel's negotiation frame: Gson JSON of user id, channel type 2 and token,
 * behind a four-byte big-endian header.
 */
package com.belvonor.cg.android.core.channel.combination;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioNegotiationMessage {
    //type=1
    //{"UserId":"","ChannelType":2,"Token":""}
    private String UserId;
    /**
     * Capitalised because Gson writes field names as JSON keys unchanged.
     */
    private int ChannelType;
    private String Token;
    /**
     * Static, so Gson leaves it out of the JSON.
     */
    public static final int TYPE_AUDIO = 2;

    public AudioNegotiationMessage(String userId, String token){
        this.UserId = userId;
        this.ChannelType = TYPE_AUDIO;
        this.Token = token;
    }
    public byte[] toBuff(){
        Gson gson = new Gson();
        String vstr = gson.toJson(this);
        // size the buffer and length prefix by encoded bytes, not characters
        byte[] payload = vstr.getBytes();
        // Header is short 1, then short payload length; a 40-byte body yields 44 bytes.
        return ByteBuffer.allocate(payload.length+4)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort((short)1).putShort((short)payload.length).put(payload)
                .array();
    }
}
