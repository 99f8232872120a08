/*
 * Callback receiving a screen's new width and height along with the previous pair.
 */
package com.belvonor.cloudphone;

public interface IOnScreenSizeChanged {
    void OnScreenChange(int width, int height, int oldWidth, int oldHeight);
}
