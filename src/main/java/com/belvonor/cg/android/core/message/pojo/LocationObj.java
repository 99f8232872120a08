/*
 * Carries one location result whose eight values are set once in the constructor. The fields are
 * package-private with no getters, so outside this package they are reached through reflection
 * such as Gson's.
 */
package com.belvonor.cg.android.core.message.pojo;

/**
 * 定位结果，Gson 以字段名作为 JSON 键。
 */
public class LocationObj {
    int type;
    double longitude;
    double latitude;
    /** 方向角 */
    float heading;
    double altitude;
    float speed;
    String extra;
    String message;

    public LocationObj(int type, double longitude, double latitude, float heading, double altitude, float speed, String extra, String message) {
        this.type = type;
        this.longitude = longitude;
        this.latitude = latitude;
        this.heading = heading;
        this.altitude = altitude;
        this.speed = speed;
        this.extra = extra;
        this.message = message;
    }
}
