package com.belvonor.cg.android.core.message;

public class OpenMobilePhoneFileManagerS2C extends BaseMsg {
    public OpenMobilePhoneFileManagerS2C() {
        super();
        this.type = MSG_TYPE_SELECT_MOBILE_PHONE_FILE_S2C;
        this.loadLength = 0;
        this.load = new byte[0];
    }

    /**
     * Arguments are ignored, and the message always has an empty payload.
     */
    public static OpenMobilePhoneFileManagerS2C parse(int length, byte[] value) {
        return new OpenMobilePhoneFileManagerS2C();
    }
}
