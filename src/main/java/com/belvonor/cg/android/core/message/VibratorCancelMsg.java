/*
 * Wraps raw bytes as a vibrator-cancel message; parse ignores its loadLength argument and uses the
 * array's own length.
 */
package com.belvonor.cg.android.core.message;

public class VibratorCancelMsg extends BaseMsg{
    public VibratorCancelMsg(byte[] load){
        type = MSG_TYPE_VIBRATOR_CANCEL;
        loadLength = (short)load.length;
        this.load = load;
    }

    public static VibratorCancelMsg parse(int loadLength, byte[] load){
        return new VibratorCancelMsg(load);
    }
}
