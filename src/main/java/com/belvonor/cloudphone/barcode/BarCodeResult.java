/*
 * Wraps a ZXing Result; a null Result means no code was decoded.
 */
package com.belvonor.cloudphone.barcode;

import com.google.zxing.Result;

public class BarCodeResult {
    private Result mZxingResult;

    public Result getZxingResult() {
        return mZxingResult;
    }

    public void setZxingResult(Result mZxingResult) {
        this.mZxingResult = mZxingResult;
    }
}
