package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;

/**
 * Shared base for event messages. Each subclass constructor sets type, loadLength and load, and
 * the event type is just the message type.
 */
abstract class BaseEvent implements Event {
    short type = Message.MSG_TYPE_NONE;
    short loadLength = 0;
    byte[] load;

    @Override
    public short getEventType() {
        return getMsgType();
    }

    @Override
    public short getMsgType() {
        return type;
    }

    @Override
    public short getLoadLength() {
        return loadLength;
    }

    @Override
    public byte[] getLoad() {
        return load;
    }

    @Override
    public String getLoadString() {
        // Throws NullPointerException if load was never assigned.
        return new String(load, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "{type=" + type + ", size=" + loadLength + ", load=" + getLoadString() + "}";
    }

}
