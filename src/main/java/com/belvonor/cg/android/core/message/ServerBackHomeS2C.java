/*
 * Payload-free back-home event; parse discards its arguments and returns an event with an empty
 * load.
 */
package com.belvonor.cg.android.core.message;

public class ServerBackHomeS2C extends BaseEvent {

    public ServerBackHomeS2C() {
        super.type = MSG_TYPE_BACK_HOME_S2C;
        super.loadLength = 0;
        super.load = new byte[0];
    }

    public static ServerBackHomeS2C parse(int length, byte[] data) {
        return new ServerBackHomeS2C();
    }

}
