/*
 * Decodes a barcode from an Android bitmap with ZXing, either returning a BarCodeResult or
 * reporting to a BarcodeDetectCallBack. Both methods build a fresh MultiFormatReader limited to a
 * list of formats, copy the bitmap's pixels into a luminance source, binarize and decode it, then
 * reset the reader and recycle the bitmap. The bitmap cannot be used after either call.
 */
package com.belvonor.cloudphone.barcode;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * zxing解码类
 */
public class BarCodeDecode {
    private static final String TAG = "BarCodeDecode";
    /**
     * Both fields are reassigned on every call, so no hint or reader state carries over from one
     * decode to the next.
     */
    private Map<DecodeHintType, Object>  mHints;
    private MultiFormatReader  mMultiFormatReader;
    /**
     * Returns a result whose ZXing Result is null when nothing was decoded; width and height must
     * match the bitmap, since getPixels reads that region from the top-left corner.
     */
    public BarCodeResult zxingDecode(final Bitmap bitmap, int width, int height) {
        BarCodeResult result = new BarCodeResult();
        mHints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));
        decodeFormats.addAll(DecodeFormatManager.getBarCodeFormats());
        decodeFormats.addAll(DecodeFormatManager.getQrCodeFormats());
        // The reader only tries the formats in this hint: the two named ones plus whatever
        // getBarCodeFormats and getQrCodeFormats return.
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(mHints);

        Result rawResult = null;
        // One int per pixel, so a 640x480 bitmap fills 307200 ARGB values; the stride equals
        // width, so rows are packed with no gap.
        int size = width * height;
        int[] rgb = new int[size];
        bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
        // RGBLuminanceSource reduces each ARGB pixel to a grey level, and HybridBinarizer
        // thresholds it into black and white by local blocks.
        RGBLuminanceSource ls = new RGBLuminanceSource(width, height, rgb);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(ls));
        try {
            // decodeWithState keeps the hints set above instead of clearing them, so setHints has
            // to come before it.
            rawResult = mMultiFormatReader.decodeWithState(binaryBitmap);
            if (rawResult != null) {
                Log.v(TAG, "rawResult: " + rawResult);
            } else {
                Log.v(TAG, "rawResult is null");
            }
        } catch (ReaderException re) {
            Log.v(TAG, "ReaderException " + re);
            re.printStackTrace();
        } finally {
            // Runs after success and failure alike; recycle frees the pixels, so callers must not
            // draw or reuse the bitmap afterwards.
            mMultiFormatReader.reset();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        result.setZxingResult(rawResult);
        return result;
    }

    /**
     * Same decode as above, but the outcome goes to callback: onSuccess when a code was read,
     * otherwise onFailure; callback is dereferenced, so it must not be null.
     */
    public void zxingDecode(final Bitmap bitmap, int width, int height, BarcodeDetectCallBack callback) {
        BarCodeResult result = new BarCodeResult();
        mHints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));
        decodeFormats.addAll(DecodeFormatManager.getBarCodeFormats());
        decodeFormats.addAll(DecodeFormatManager.getQrCodeFormats());
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(mHints);

        Result rawResult = null;
        int size = width * height;
        int[] rgb = new int[size];
        bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
        RGBLuminanceSource ls = new RGBLuminanceSource(width, height, rgb);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(ls));
        try {
            rawResult = mMultiFormatReader.decodeWithState(binaryBitmap);
            if (rawResult != null) {
                Log.v(TAG, "rawResult: " + rawResult);
            } else {
                Log.v(TAG, "rawResult is null");
            }
        } catch (ReaderException re) {
            Log.v(TAG, "ReaderException " + re);
            re.printStackTrace();
        } finally {
            mMultiFormatReader.reset();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        result.setZxingResult(rawResult);
        if (result.getZxingResult() != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure();
        }
    }
}
