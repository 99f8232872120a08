/*
 * Receives a decode outcome: onSuccess with the result, otherwise onFailure.
 */
package com.belvonor.cloudphone.barcode;

public interface BarcodeDetectCallBack {
    void onSuccess(BarCodeResult result);

    void onFailure();
}
