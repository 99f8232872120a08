/*
 * Wraps a single command word in an object, with ready-made instances for connect, disconnect,
 * start, stop and heartbeat. toString prints the word, for example "Action{action='connect'}".
 */
package com.belvonor.cloudphone.data;

public class Action {
    /**
     * The field is package-private, so only toString exposes it to callers outside this package.
     */
    String action;
    public static Action CONNECT = new Action("connect");
    public static Action DISCONNECT = new Action("disconnect");
    public static Action START_PHONE = new Action("start");
    public static Action STOP_PHONE = new Action("stop");

    /**
     * 心跳
     */
    public static Action HEARTBEAT = new Action("heartbeat");

    public Action(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "Action{" +
                "action='" + action + '\'' +
                '}';
    }
}
