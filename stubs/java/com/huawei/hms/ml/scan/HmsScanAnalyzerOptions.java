// Stand-in for Huawei Scan Kit (com.huawei.hms.ml.scan): decode options built with a Creator; only the members this app uses.
package com.huawei.hms.ml.scan;

/** Every code format is tried whatever the scan types; photo mode asks for a harder search. */
public class HmsScanAnalyzerOptions {

    public final boolean photoMode;

    private HmsScanAnalyzerOptions(boolean photoMode) {
        this.photoMode = photoMode;
    }

    public static class Creator {
        private boolean photoMode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(photoMode);
        }
    }
}
