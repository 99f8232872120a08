package com.belvonor.cg.android.core.message;

public class HeartbeatC2S extends BaseMsg {

    public HeartbeatC2S() {
        this.type = Message.MSG_TYPE_HEARTBEAT_C2S;
        this.loadLength = 0;
        this.load = new byte[0];
    }

    /**
     * Ignores its arguments and always returns an empty heartbeat.
     */
    public static HeartbeatC2S parse(int length, byte[] value) {
        return new HeartbeatC2S();
    }

}
