/*
 * Holds a code and a message as public strings; toString quotes both for logging.
 */
package com.belvonor.cg.android.core.message.pojo;

public class StartAppStatus {
    public String Code;
    public String Msg;

    @Override
    public String toString() {
        return "StartAppStatus{" +
                "Code='" + Code + '\'' +
                ", Msg='" + Msg + '\'' +
                '}';
    }
}
