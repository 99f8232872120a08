// Stand-in media for the cloud phone (part of the CloudPhone stand-in): a tiny but well-formed
// H.264 Annex-B stream (320x240 Baseline, CAVLC; a grey IDR picture of I16x16 DC macroblocks with
// no residual, then all-skip P pictures) and silent AAC-LC frames in ADTS.
package standin;

import java.io.ByteArrayOutputStream;

final class Media {

    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    private static final int MBS = (WIDTH / 16) * (HEIGHT / 16);

    private Media() {
    }

    /** SPS then PPS, each behind a 4-byte start code. */
    static byte[] config() {
        Bits sps = new Bits(0x67).u(8, 66).u(8, 0xC0).u(8, 30).ue(0)
                .ue(0)                     // log2_max_frame_num_minus4: frame_num has 4 bits
                .ue(2)                     // pic_order_cnt_type 2
                .ue(1).u(1, 0)             // one reference frame, no gaps
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1)
                .u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        Bits pps = new Bits(0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0)
                .u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0);
        return join(sps.nal(), pps.nal());
    }

    /** An IDR picture: every macroblock I16x16 DC prediction, no coded coefficients. */
    static byte[] idr(int idrPicId) {
        Bits b = new Bits(0x65).ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId)
                .u(1, 0).u(1, 0)           // dec_ref_pic_marking
                .se(0);                    // slice_qp_delta
        for (int i = 0; i < MBS; i++) {
            b.ue(3).ue(0).se(0).u(1, 1);   // mb_type I_16x16_2_0_0, chroma DC, qp delta, empty DC block
        }
        return b.nal();
    }

    /** A P picture that skips every macroblock (the screen did not change). */
    static byte[] skip(int frameNum) {
        return new Bits(0x41).ue(0).ue(5).ue(0).u(4, frameNum & 15)
                .u(1, 0).u(1, 0)           // no ref count override, no list modification
                .u(1, 0)                   // sliding-window marking
                .se(0).ue(MBS).nal();
    }

    /** One silent stereo AAC-LC frame (a channel pair with no spectral data) with its ADTS header. */
    static byte[] silentAac() {
        byte[] raw = {0x20, 0, 0, 0, 0, 0, 0x0E};
        int len = raw.length + 7;
        byte[] f = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (len >> 11)), (byte) ((len & 0x7FF) >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC};
        return join(f, raw);
    }

    /** Sample rate and channels from an ADTS header, e.g. "44100 Hz 1 ch", or null when it is none. */
    static String adts(byte[] f) {
        if (f.length < 7 || (f[0] & 0xFF) != 0xFF || (f[1] & 0xF0) != 0xF0) {
            return null;
        }
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};
        return rates[(f[2] & 0x3C) >> 2] + " Hz " + (((f[2] & 1) << 2) | ((f[3] & 0xC0) >> 6)) + " ch";
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** An RBSP bit writer that ends as a NAL unit with start code and emulation prevention. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur;
        private int n;

        Bits(int header) {
            u(8, header);
        }

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        byte[] nal() {
            u(1, 1);
            while (n != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
