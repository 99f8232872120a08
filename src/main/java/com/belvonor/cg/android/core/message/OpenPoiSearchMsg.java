package com.belvonor.cg.android.core.message;

public class OpenPoiSearchMsg  extends BaseEvent {
    /**
     * 构造函数
     * @param value
     */
    public OpenPoiSearchMsg(byte[] value){
        super();
        this.type = Message.MSG_TYPE_OPEN_POI_SEARCH;
        this.loadLength = 0;
        this.load = value;
    }

    /**
     * Nothing checks value, and the length argument is ignored.
     */
    public static OpenPoiSearchMsg parse(int length, byte[] value) {
        return new OpenPoiSearchMsg(value);
    }
}
