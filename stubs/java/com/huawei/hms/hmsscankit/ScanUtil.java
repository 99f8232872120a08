// Stand-in for Huawei Scan Kit (com.huawei.hms.hmsscankit): decodes a bitmap with ZXing; only the members this app uses.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.EnumMap;
import java.util.Map;

public final class ScanUtil {

    private ScanUtil() {
    }

    /**
     * Looks for one code of any format in the bitmap. Found: one HmsScan with its text and zoom
     * 1.0. Not found (or no bitmap): an empty array. Photo mode makes ZXing try harder.
     */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap,
            HmsScanAnalyzerOptions options) {
        if (bitmap == null) {
            return new HmsScan[0];
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (options != null && options.photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            Result result = new MultiFormatReader().decode(binary, hints);
            return new HmsScan[] {new HmsScan(result.getText(), 1.0)};
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }
}
