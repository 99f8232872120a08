package com.belvonor.cg.android.core.message;

public class SdkUseCameraS2C extends BaseMsg {



    public SdkUseCameraS2C(byte[] jsonString) {

        super.type = MSG_TYPE_SDK_USE_CAMERA_S2C;
        super.loadLength = (short) jsonString.length;
        super.load = jsonString;
    }

    /**
     * type is ignored; null data throws NullPointerException when its length is read.
     */
    public static SdkUseCameraS2C parse(int type, byte[] data) {
        return new SdkUseCameraS2C(data);
    }

}
