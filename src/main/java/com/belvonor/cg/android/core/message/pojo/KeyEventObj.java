/*
 * Copies the fields of an Android KeyEvent into plain public fields and serializes them with Gson
 * under short keys. The constructor reads each value once, so the object holds no reference back
 * to the event.
 */
package com.belvonor.cg.android.core.message.pojo;

import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 键盘事件对象
 */
public class KeyEventObj {

    /**
     * Each SerializedName shortens the JSON key, and a receiver must decode the same short names;
     * for example, KeyCode 29 appears as "key":29.
     */
    @SerializedName("dev")
    public int DeviceId;

    @SerializedName("src")
    public int Source;
    @SerializedName("act")
    public int Action;
    @SerializedName("key")
    public int KeyCode;

    @SerializedName("rc")
    public int RepeatCount;

    @SerializedName("mst")
    public int MetaState;

    @SerializedName("sc")
    public int ScanCode;

    @SerializedName("flg")
    public int Flags;

    /**
     * Both times are longs exactly as KeyEvent reports them, in the uptime millisecond base
     * Android uses for input events.
     */
    @SerializedName("dt")
    public long DownTime;

    @SerializedName("et")
    public long EventTime;

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * event must not be null; MetaState keeps every modifier bit combined as Android reports it.
     */
    public KeyEventObj(KeyEvent event) {
        this.DeviceId = event.getDeviceId();
        this.Source = event.getSource();
        this.Action = event.getAction();
        this.KeyCode = event.getKeyCode();
        this.RepeatCount = event.getRepeatCount();
        this.MetaState = event.getMetaState();
        this.ScanCode = event.getScanCode();
        this.Flags = event.getFlags();
        this.DownTime = event.getDownTime();
        this.EventTime = event.getEventTime();
    }

    @Override
    public String toString() {
        return "KeyEventObj{" +
                "DeviceId=" + DeviceId +
                ", Source=" + Source +
                ", Action=" + Action +
                ", KeyCode=" + KeyCode +
                ", RepeatCount=" + RepeatCount +
                ", MetaState=" + MetaState +
                ", ScanCode=" + ScanCode +
                ", Flags=" + Flags +
                ", DownTime=" + DownTime +
                ", mEventTime=" + EventTime +
                '}';
    }
}
