package com.belvonor.cg.android.core.message;

/**
 * Event type in BaseEvent simply returns the message type.
 */
public interface Event extends Message {

    /**
     * 获取消息类型（子类型）
     * @return 消息类型（子类型）
     */
    short getEventType();

}
