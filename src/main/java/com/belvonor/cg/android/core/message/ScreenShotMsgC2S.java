/*
 * Screenshot request with no payload: an empty load and loadLength 0.
 */
package com.belvonor.cg.android.core.message;

public class ScreenShotMsgC2S extends BaseMsg {

    public ScreenShotMsgC2S() {

        super.type = MSG_TYPE_SCREENSHOT_C2S;
        super.load = new byte[0];
        super.loadLength = (short) super.load.length;
    }
}
