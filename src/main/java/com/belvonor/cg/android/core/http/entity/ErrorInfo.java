/*
 * Holds a response code and message, both as strings; toString prints both.
 */
package com.belvonor.cg.android.core.http.entity;

public class ErrorInfo {
    public String response_code;

    public String response_msg;

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "response_code='" + response_code + '\'' +
                ", response_msg='" + response_msg + '\'' +
                '}';
    }
}
