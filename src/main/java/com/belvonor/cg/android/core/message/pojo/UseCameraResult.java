/*
 * Holds a single int type, set only through the constructor.
 */
package com.belvonor.cg.android.core.message.pojo;

public class UseCameraResult {

    public int type;

    public UseCameraResult(int type) {
        this.type = type;
    }

}
