package com.belvonor.cg.android.core.message;

public class OpenMapMarker extends BaseMsg{
    public OpenMapMarker(byte[] value) {
        super();

        this.type = MSG_TYPE_SDK_OPEN_MAP_MARKER;
        this.load = value;
        // Length is read from the stored array, so a null value throws NullPointerException here.
        this.loadLength = (short) this.load.length;
    }

    public static OpenMapMarker parse(int length, byte[] value) {
        return new OpenMapMarker(value);
    }

}
