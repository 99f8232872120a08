package com.belvonor.cg.android.core.message;

public class OpenMapSelect extends BaseMsg {
    public OpenMapSelect(byte[] value){
        super();

        this.type = MSG_TYPE_SDK_OPEN_MAP_SELECT;
        this.load = value;
        // Length is read from the stored array, so a null value throws NullPointerException here.
        this.loadLength = (short) this.load.length;
    }

    public static OpenMapSelect parse(int length, byte[] value) {
        return new OpenMapSelect(value);
    }
}
