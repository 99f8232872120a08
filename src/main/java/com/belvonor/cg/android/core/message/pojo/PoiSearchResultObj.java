/*
 * Carries a chosen nearby place as a type, coordinates and a text, all set only by the
 * constructor; toString shows all four for logging.
 */
package com.belvonor.cg.android.core.message.pojo;

/**
 * 周边地点选择结果，Gson 以字段名作为 JSON 键。
 */
public class PoiSearchResultObj {
    int type;
    double lon;
    double lat;
    String text;

    public PoiSearchResultObj(int type, double lon, double lat, String text) {
        this.type = type;
        this.lon = lon;
        this.lat = lat;
        this.text = text;
    }

    @Override
    public String toString() {
        return "PoiSearchResultObj{" +
                "type=" + type +
                ", lon=" + lon +
                ", lat=" + lat +
                ", text='" + text + '\'' +
                '}';
    }
}
