/*
 * Wraps a received screen-mode change; parse hands the data straight to the constructor, which
 * refuses null but accepts an empty array.
 */
package com.belvonor.cg.android.core.message;

import java.security.InvalidParameterException;

//服务器将screenMode变化发送给毫米波
public class ScreenChangeMsg extends BaseEvent {


    public ScreenChangeMsg(byte[] jsonBytes) {
        if (jsonBytes == null) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        super.type = MSG_TYPE_SCREEN_S2C;
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }

    /**
     * length is not read; the array itself sets loadLength.
     */
    public static ScreenChangeMsg parse(int length, byte[] data) {
        return new ScreenChangeMsg(data);
    }
}
