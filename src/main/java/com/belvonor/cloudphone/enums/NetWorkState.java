/*
 * Three connection states, WIFI, GPRS and NONE, in that declared order.
 */
package com.belvonor.cloudphone.enums;

public enum NetWorkState {
    WIFI,
    GPRS,
    NONE;
}
