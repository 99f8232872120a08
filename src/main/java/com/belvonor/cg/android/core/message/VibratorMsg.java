/*
 * Wraps raw bytes as a vibrator message; parse discards its loadLength argument, taking
 * load.length cast to short.
 */
package com.belvonor.cg.android.core.message;

public class VibratorMsg extends BaseMsg {
    public VibratorMsg(byte[] load){
        type = MSG_TYPE_VIBRATOR;
        loadLength = (short)load.length;
        this.load = load;
    }

    public static VibratorMsg parse(int loadLength, byte[] load){
        return new VibratorMsg(load);
    }
}
