package com.belvonor.cg.android.core.message;

public class HeartbeatS2C extends BaseMsg {

    /**
     * 构造函数。
     */
    public HeartbeatS2C() {
        this.type = Message.MSG_TYPE_HEARTBEAT_S2C;
        this.loadLength = 0;

        this.load = new byte[0];
    }

    /**
     * 解析消息。
     * @param length
     * @param value
     * @return
     */
    public static HeartbeatS2C parse(int length, byte[] value) {
        // Both arguments are ignored. A heartbeat built here never has a payload.
        return new HeartbeatS2C();
    }

}
