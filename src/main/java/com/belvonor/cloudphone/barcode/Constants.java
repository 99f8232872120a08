/*
 * Shared request code and intent extra keys; InputCodeActivity reads the scan time.
 */
package com.belvonor.cloudphone.barcode;

public class Constants {
    public final static int REQUEST_CODE_SCAN_QR_CODE = 1;
    public static final String EXTRA_BARCODE_DATA = "extra_barcode_data";
    public static final String EXTRA_SCAN_TIME = "extra_scan_time";
}
