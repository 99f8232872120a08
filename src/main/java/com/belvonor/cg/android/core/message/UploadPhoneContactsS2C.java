/*
 * Wraps received contact-upload bytes; parse forwards the data unchanged and ignores length.
 */
package com.belvonor.cg.android.core.message;

public class UploadPhoneContactsS2C extends BaseMsg {

    public UploadPhoneContactsS2C(byte[] jsonBytes) {
        if( jsonBytes == null ){
            // Null becomes an empty load, so null input gives loadLength 0 instead of an
            // exception.
            jsonBytes = new byte[0];
        }
        super.type = MSG_TYPE_UPLOAD_CONTACTS_S2C;
        super.loadLength = (short) jsonBytes.length;
        super.load = jsonBytes;
    }

    public static UploadPhoneContactsS2C parse(int length, byte[] data) {
        return new UploadPhoneContactsS2C(data);
    }
}
