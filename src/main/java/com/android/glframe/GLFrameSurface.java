/*
 * A GLSurfaceView that checks for OpenGL ES 2.0 support, installs a SnapshotFrameRenderer and
 * passes it preview sizes, YUV planes and snapshot requests. Rendering is on demand, so a frame is
 * drawn only after the renderer calls requestRender.
 */
package com.android.glframe;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

public class GLFrameSurface extends GLSurfaceView {
    public static final String TAG = "GLFrameSurface";

    private SnapshotFrameRenderer mRenderer;

    public static final boolean USE_NV21_RENDER = true;

    public GLFrameSurface(Context context) {
        super(context);
        init(context);
    }

    public GLFrameSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor, the one used when inflating from a layout, checks for ES 2.0
        // before init; the Context-only constructor goes straight to init.
        if (!supportOpenGLES2(context)) {
            throw new IllegalStateException(
                    "OpenGL ES 2.0 is not supported on this phone.");
        }
        init(context);
    }

    private boolean supportOpenGLES2(Context context) {
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager
                .getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0, and
        // 0x30000 (3.0) also passes.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    private void init(Context context) {
        Log.d(TAG, "init");
        mRenderer = new SnapshotFrameRenderer(this);
        // The client version has to be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        // Set after setRenderer; from here on, frames are drawn only when the renderer requests a
        // render from updateFrame or takePicture.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }


    public void setPreviewSize(int width, int height){
        if(mRenderer != null){
            mRenderer.setPreviewSize(width, height);
        }
    }

    public void update(byte[] rawY, byte[] rawU, byte[] rawV) {
        long start = System.currentTimeMillis();
        if(mRenderer != null){
            mRenderer.updateFrame(rawY, rawU, rawV);
        }
        // Logs the milliseconds spent copying the planes into the renderer's buffers; drawing
        // happens later on the GL thread.
        Log.i(TAG,"update cost "+(System.currentTimeMillis() - start));
    }

    public Bitmap takePicture(){
        return mRenderer.takePicture();
    }
}
