package com.belvonor.cg.android.core.message;

public class ScanMsg extends BaseEvent {


    public ScanMsg(byte[] jsonBytes) {

        super.type = MSG_TYPE_SCAN;
        super.loadLength = 0;
        super.load = jsonBytes;
    }




    /**
     * Passes data through unchanged, including null; length is ignored.
     */
    public static ScanMsg parse(int length, byte[] data) {
        return new ScanMsg(data);
    }
}
