/*
 * Kept at runtime so it can be read by reflection from methods. The default filter lists WIFI,
 * GPRS and NONE, so a method annotated without arguments receives those three.
 */
package com.belvonor.cloudphone.interfaces;

import com.belvonor.cloudphone.enums.NetWorkState;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注接收网络状态变化的方法；monitorFilter 为要接收的网络状态。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NetWorkMonitor {

    NetWorkState[] monitorFilter() default {NetWorkState.WIFI, NetWorkState.GPRS, NetWorkState.NONE};
}
