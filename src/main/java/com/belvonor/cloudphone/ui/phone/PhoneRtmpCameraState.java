/*
 * Immutable camera state for the RTMP view: torch on or off, camera facing and an error code. The
 * int constructor sets only the error, with the light off and facing BACK. The other constructors
 * leave errorCode at -1.
 */
package com.belvonor.cloudphone.ui.phone;

import com.pedro.encoder.input.video.CameraHelper;

public class PhoneRtmpCameraState {

    private boolean isOpenLight = false;
    private CameraHelper.Facing cameraFacing = CameraHelper.Facing.BACK;
    private int errorCode = -1;

    public PhoneRtmpCameraState(int errorCode) {
        this.errorCode = errorCode;
    }

    public PhoneRtmpCameraState(boolean isOpenLight) {
        this.isOpenLight = isOpenLight;
    }

    public PhoneRtmpCameraState(boolean isOpenLight, CameraHelper.Facing  cameraFacing) {
        this.isOpenLight = isOpenLight;
        this.cameraFacing = cameraFacing;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isOpenLight() {
        return isOpenLight;
    }

    public CameraHelper.Facing getCameraFacing() {
        return cameraFacing;
    }
}
