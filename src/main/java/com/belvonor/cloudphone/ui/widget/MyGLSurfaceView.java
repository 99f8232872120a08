/*
 * A GLSurfaceView that acts as its own renderer. The surface callbacks are empty, and each frame
 * only writes a debug log line on the render thread.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.blankj.utilcode.util.LogUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer{

    private static final String TAG = MyGLSurfaceView.class.getName();

    public MyGLSurfaceView(Context context) {
        super(context);
        // setRenderer starts the render thread and may be called only once per view.
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        LogUtils.dTag(TAG, "onDrawFrame: ");
    }

}
