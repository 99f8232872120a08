/*
 * Holds the string error code reported for a failed HTTP request.
 */
package com.belvonor.cloudphone.content;

public class PhoneErrorCode {
    /**
     * http 请求失败
     */
    public static final String HTTP_FAIL_CODE = "10001";
}
