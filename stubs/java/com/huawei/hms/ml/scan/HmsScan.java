// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan): one decoded code; only the members this app uses.
package com.huawei.hms.ml.scan;

public class HmsScan {

    /** Scan-type value meaning "every supported code format". */
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;
    private final double zoomValue;

    public HmsScan(String originalValue, double zoomValue) {
        this.originalValue = originalValue;
        this.zoomValue = zoomValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public double getZoomValue() {
        return zoomValue;
    }
}
