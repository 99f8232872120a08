package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.MotionEventObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/**
 * Touch gesture event sent as JSON under EVT_TYPE_MOTION. The byte constructor and parse keep the
 * caller's array without copying.
 */
public class MotionEventMsg extends BaseEvent {

    /**
     * 构造函数
     *
     * @param jsonString
     */
    public MotionEventMsg(String jsonString) {
        super();
        if (null == jsonString) {
            throw new InvalidParameterException("jsonString can't be null.");
        }
        this.type = Message.EVT_TYPE_MOTION;
        this.load = jsonString.getBytes(StandardCharsets.UTF_8);
        this.loadLength = (short) this.load.length;
    }

    /**
     * 构造函数。
     *
     * @param jsonBytes JSON bytes
     */
    public MotionEventMsg(byte[] jsonBytes) {
        super();
        if (null == jsonBytes) {
            throw new InvalidParameterException("jsonBytes can't be null.");
        }
        this.type = Message.EVT_TYPE_MOTION;
        this.loadLength = (short) jsonBytes.length;
        this.load = jsonBytes;
    }

    /**
     * 解析消息。
     *
     * @param length
     * @param value
     * @return 带有消息内容的Message.
     */
    public static MotionEventMsg parse(int length, byte[] value) {
        // Empty arrays fail here, although the byte constructor alone would accept one. The length
        // argument is ignored.
        if (null == value || value.length <= 0) {
            throw new InvalidParameterException("parse data can't be null");
        }

        return new MotionEventMsg(value);
    }

    /**
     * 构造手势事件消息。
     *
     * @param motionEventObj 手势事件对象
     * @return Message
     */
    public static MotionEventMsg from(MotionEventObj motionEventObj) {
        // Serializes with default Gson settings. The JSON string then goes through the String
        // constructor's null check.
        Gson gson = new Gson();
        String jsonStr = gson.toJson(motionEventObj);

        return new MotionEventMsg(jsonStr);
    }
}
