/*
 * Placeholder message of type MSG_TYPE_NONE with an empty load.
 */
package com.belvonor.cg.android.core.message;

public class UnknownMsg extends BaseMsg {

    public UnknownMsg() {

        super.type = MSG_TYPE_NONE;
        super.loadLength = 0;
        super.load = new byte[0];
    }

}
