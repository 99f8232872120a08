package com.belvonor.cloudphone;

public interface IOnScreenSizeChanged {
    void OnScreenChange(int left, int top, int right, int bottom);
}
