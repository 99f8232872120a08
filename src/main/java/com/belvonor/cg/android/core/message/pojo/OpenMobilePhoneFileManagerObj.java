/*
 * Holds a result code and, from the three-argument constructor only, a url and filename; with the
 * one-argument form both stay null.
 */
package com.belvonor.cg.android.core.message.pojo;

public class OpenMobilePhoneFileManagerObj {

    int resultCode;

    String url;
    String filename;


    public OpenMobilePhoneFileManagerObj(int resultCode) {
        this.resultCode = resultCode;
    }

    public OpenMobilePhoneFileManagerObj(int resultCode, String url, String filename) {
        this.resultCode = resultCode;
        this.url = url;
        this.filename = filename;
    }
}
