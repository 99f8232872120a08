/*
 * Static helpers for the video channel: little-endian integer decoding, lowercase hex formatting,
 * and splitting byte arrays at the 00 00 00 01 start code. Each support check returns a constant
 * false. The private constructor stops the class from being instantiated.
 */
package com.belvonor.cg.android.core.channel.video.util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CodecUtil {

    public final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private CodecUtil() { }

    public static boolean supportSW264() {
        return false;
    }

    public static boolean supportSW265() {
        return false;
    }

    public static boolean supportHW264() {
        return false;
    }

    public static boolean supportHW265() {
        return false;
    }

    /**
     * Reads only the first four bytes, with buffer[0] as the least significant. For example,
     * {0x00, 0x01, 0x00, 0x00} gives 256, and an array shorter than four bytes gives 0.
     */
    public static int bufferToInt(byte[] buffer) {
        if (buffer.length < 4) {
            return 0;
        }

        return (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending; for example, byte 0xAF
            // gives "af".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Each piece is copied from 4 bytes before its start, which keeps a 4-byte delimiter at its
     * head; bytes before the first delimiter are a piece of their own. An empty delimiter gives an
     * empty list.
     */
    public static List<byte[]> split(byte[] data, byte[] delimiter) {

        List<byte[]> output = new LinkedList<>();
        if (delimiter.length == 0) {
            return output;
        }
        int start = 0;
        A:
        for (int i = 0; i < data.length - delimiter.length + 1; i++) {
            for (int j = 0; j < delimiter.length; j++) {
                if (data[i + j] != delimiter[j]) {
                    continue A;
                }
            }

            if (start != i) {
                // Math.max clamps the copy start to 0 for a piece that begins less than four bytes
                // into the data.
                output.add(Arrays.copyOfRange(data, Math.max(start - 4, 0), i));
            }
            start = i + delimiter.length;
        }
        if (start < data.length) {
            output.add(Arrays.copyOfRange(data, Math.max(start - 4, 0), data.length));
        }
        return output;
    }

    /**
     * Each returned unit begins with its own start code. Bytes before the first start code are
     * dropped, and data with no start code gives an empty list. For example, AA 00 00 00 01 BB 00
     * 00 00 01 CC yields 00 00 00 01 BB and 00 00 00 01 CC.
     */
    public static List<byte[]> splitH264(byte[] data) {

        byte[] delimiter = new byte[]{0x00, 0x00, 0x00, 0x01};
        List<byte[]> output = new LinkedList<>();
        int start = -1;
        A:
        for (int i = 0; i < data.length - delimiter.length + 1; i++) {
            for (int j = 0; j < delimiter.length; j++) {
                if (data[i + j] != delimiter[j]) {
                    continue A;
                }
            }

            if (start != -1 && start != i) {
                output.add(Arrays.copyOfRange(data, start, i));
            }
            start = i;
        }
        if (start != -1 && start < data.length) {
            output.add(Arrays.copyOfRange(data, start, data.length));
        }
        return output;
    }

}
