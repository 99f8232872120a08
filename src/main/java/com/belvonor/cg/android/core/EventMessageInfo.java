/*
 * Mutable pair of a payload of any type and an int code, readable and replaceable after
 * construction.
 */
package com.belvonor.cg.android.core;

public class EventMessageInfo<T> {

    private T message;
    /**
     * Any int is accepted; nothing checks it against the SocketMessageTypes constants.
     */
    private int type;

    public EventMessageInfo(T message, int type) {
        this.message = message;
        this.type = type;
    }

    public void setMessage(T message) {
        this.message = message;
    }

    public void setType(int type) {
        this.type = type;
    }

    public T getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

}
