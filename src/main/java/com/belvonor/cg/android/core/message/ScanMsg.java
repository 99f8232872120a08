package com.belvonor.cg.android.core.message;

public class ScanMsg extends BaseEvent {


    public ScanMsg(byte[] jsonString) {

        super.type = MSG_TYPE_SCAN;
        super.loadLength = 0;
        super.load = jsonString;
    }




    /**
     * Passes data through unchanged, including null; type is ignored.
     */
    public static ScanMsg parse(int type, byte[] data) {
        return new ScanMsg(data);
    }
}
