/*
 * Pairs a reflected Method and an Object with the network states they should receive. The filter
 * starts as every NetWorkState constant, in a fresh array from values(). An entry whose filter is
 * never set therefore matches all states.
 */
package com.belvonor.cloudphone.data;

import com.belvonor.cloudphone.enums.NetWorkState;

import java.lang.reflect.Method;

/**
 * 网络状态订阅者的方法及其过滤条件；未标注 NetWorkMonitor 时接收所有状态。
 */
public class NetWorkStateReceiverMethod {

    private NetWorkState[] netWorkState = NetWorkState.values();
    private Method method;
    private Object object;

    public NetWorkState[] getNetWorkState() {
        return netWorkState;
    }

    public void setNetWorkState(NetWorkState[] netWorkState) {
        this.netWorkState = netWorkState;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
