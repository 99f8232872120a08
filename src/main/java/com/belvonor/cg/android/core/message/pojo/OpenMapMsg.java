/*
 * Parses a message's load as JSON into a map request with type, coordinates, name and address;
 * keys missing from the JSON leave 0 or null.
 */
package com.belvonor.cg.android.core.message.pojo;

import com.belvonor.cg.android.core.message.Message;
import com.google.gson.Gson;

/**
 * 打开地图（标记位置 52 / 选取位置 53）。
 */
public class OpenMapMsg {
    public int type;
    public double lon;
    public double lat;
    public String name;
    public String address;

    /**
     * Returns null for an empty load.
     */
    public static OpenMapMsg fromMsg(Message msg) {
        return new Gson().fromJson(msg.getLoadString(), OpenMapMsg.class);
    }
}
