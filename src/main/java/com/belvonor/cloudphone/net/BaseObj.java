/*
 * Gson fills message and data by reflection, since there are no setters; T is the payload type.
 */
package com.belvonor.cloudphone.net;

/**
 * 服务器返回的包装体：message 为提示信息，data 为数据。
 */
public class BaseObj<T> {

    private String message;
    private T data;

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
