package com.belvonor.cg.android.core.message;

public class GetLocationMsg extends BaseEvent {
    public GetLocationMsg(byte[] value) {
        super();
        this.type = Message.MSG_TYPE_GET_LOCATION;
        this.loadLength = 0;
        this.load = value;
    }

    /**
     * The length argument is ignored, and value is stored without any check.
     */
    public static GetLocationMsg parse(int length, byte[] value) {
        return new GetLocationMsg(value);
    }

}
