// Stand-in for Huawei HMS (com.huawei.hms.common): the checked error of HMS calls; only the members this app uses.
package com.huawei.hms.common;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
