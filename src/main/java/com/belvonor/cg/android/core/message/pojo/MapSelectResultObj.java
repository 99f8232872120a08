/*
 * Holds one picked map point with its coordinates, address, area codes and time zone details. All
 * 17 values are passed in a single constructor call, and nothing in the class changes them later.
 * Gson reads the package-private fields directly, as there are no getters.
 */
package com.belvonor.cg.android.core.message.pojo;

/**
 * 地图选点结果，Gson 以字段名作为 JSON 键。
 */
public class MapSelectResultObj {
    int type;
    String version;
    double lon;
    double lat;
    String coordsys;
    String country;
    String areaCode;
    String city;
    String cityCode;
    String address;
    String adcode;
    String addressUri;
    String timeZone;
    String name;
    String mapLevel;
    int radius;
    double utcOffset;

    public MapSelectResultObj(int type, String version, double lon, double lat, String coordsys, String country, String areaCode, String city, String cityCode, String address, String adcode, String addressUri, String timeZone, String name, String mapLevel, int radius, double utcOffset) {
        this.type = type;
        this.version = version;
        this.lon = lon;
        this.lat = lat;
        this.coordsys = coordsys;
        this.country = country;
        this.areaCode = areaCode;
        this.city = city;
        this.cityCode = cityCode;
        this.address = address;
        this.adcode = adcode;
        this.addressUri = addressUri;
        this.timeZone = timeZone;
        this.name = name;
        this.mapLevel = mapLevel;
        this.radius = radius;
        this.utcOffset = utcOffset;
    }

    /**
     * Prints only seven of the seventeen fields, for logs. Version, coordsys, country, the three
     * codes, the URI, time zone, map level and offset are left out, while JSON built from the
     * fields still has them.
     */
    @Override
    public String toString() {
        return "MapSelectResultObj{" +
                "type=" + type +
                ", lon=" + lon +
                ", lat=" + lat +
                ", city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", radius=" + radius +
                '}';
    }
}
