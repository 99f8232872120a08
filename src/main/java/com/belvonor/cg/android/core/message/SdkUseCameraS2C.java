package com.belvonor.cg.android.core.message;

public class SdkUseCameraS2C extends BaseMsg {



    public SdkUseCameraS2C(byte[] jsonBytes) {

        super.type = MSG_TYPE_SDK_USE_CAMERA_S2C;
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }

    /**
     * length is ignored; null data throws NullPointerException when its length is read.
     */
    public static SdkUseCameraS2C parse(int length, byte[] data) {
        return new SdkUseCameraS2C(data);
    }

}
