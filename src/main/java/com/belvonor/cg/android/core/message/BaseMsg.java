package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;

/**
 * Shared base for plain messages. Each subclass constructor fills type, loadLength and load.
 */
abstract class BaseMsg implements Message {
    short type = Message.MSG_TYPE_NONE;
    short loadLength = 0;
    byte[] load;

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
        // Decodes the payload as UTF-8. A null load throws NullPointerException.
        return new String(load, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "{type=" + type + ", size=" + loadLength + ", load=" + getLoadString() + "}";
    }

}
