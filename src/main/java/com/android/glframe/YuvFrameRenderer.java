/*
 * Draws planar YUV frames through a YuvProgram from separate Y, U and V buffers. The caller thread
 * copies the planes into buffers sized by setPreviewSize/setFrameSize and requests a render. The
 * GL thread then uploads and draws them in onDrawFrame, and both sides hold this renderer's
 * monitor. It has no capture path: takePicture returns null.
 */
package com.android.glframe;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvFrameRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = "GLFrameRenderer";

    private YuvProgram program = new YuvProgram(0);

    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;

    private int previewWidth;
    private int previewHeight;

    private int frameWidth;
    private int frameHeight;

    private GLSurfaceView surfaceView;

    public YuvFrameRenderer(GLSurfaceView surfaceView){
        this.surfaceView = surfaceView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "GLFrameRenderer :: onSurfaceCreated");
        if (!program.isProgramBuilt()) {
            program.buildProgram();
            Log.i(TAG, "GLFrameRenderer :: buildProgram done");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "GLFrameRenderer :: onSurfaceChanged width = " + width + " height = " + height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until setFrameSize has allocated buffers; the lock keeps updateFrame
        // from refilling them mid-upload.
        synchronized (this) {
            if (yBuffer != null) {
                // reset position, have to be done
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                program.buildTextures(yBuffer, uBuffer, vBuffer, frameWidth,
                        frameHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                program.drawFrame();
            }
        }
    }

    public void setFrameSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Ratios are height over width. When the frame is relatively taller, x is squeezed: a
        // screen ratio of 1.5 and a frame ratio of 2.0 give w = 0.75, so x spans ±0.75 at full
        // height.
        if (previewWidth > 0 && previewHeight > 0) {
            float screenRatio = (float) previewHeight / (float) previewWidth;
            float frameRatio = (float) height / (float) width;
            if (screenRatio == frameRatio) {
                program.setVertices(YuvProgram.SQUARE_VERTICES);
            } else if (screenRatio < frameRatio) {
                float w = screenRatio / frameRatio;
                program.setVertices(new float[]{-w, -1, w, -1, -w, 1, w, 1});
            } else {
                float w = frameRatio / screenRatio;
                program.setVertices(new float[]{-1, -w, 1, -w, -1, w, 1, w});
            }
        }

        // buffers are reallocated when either side changes
        if (width == frameWidth && height == frameHeight) {
            return;
        }

        int yarraySize = width * height;
        // U and V are each a quarter of Y: 640x480 gives 307200 Y bytes and 76800 bytes per chroma
        // plane.
        int uvarraySize = yarraySize / 4;
        // Allocated under this, so onDrawFrame never pairs a frame size with buffers of another
        // size.
        synchronized (this) {
            frameWidth = width;
            frameHeight = height;
            yBuffer = ByteBuffer.allocate(yarraySize);
            uBuffer = ByteBuffer.allocate(uvarraySize);
            vBuffer = ByteBuffer.allocate(uvarraySize);
        }
    }

    /**
     * Needs buffers from setPreviewSize/setFrameSize first, or yBuffer is null. A plane longer
     * than its buffer throws BufferOverflowException.
     */
    public void updateFrame(byte[] rawY, byte[] rawU, byte[] rawV) {
        synchronized (this) {
            yBuffer.clear();
            uBuffer.clear();
            vBuffer.clear();
            yBuffer.put(rawY, 0, rawY.length);
            uBuffer.put(rawU, 0, rawU.length);
            vBuffer.put(rawV, 0, rawV.length);
        }
        // Called outside the lock, so the GL thread can take it to draw the frame just copied.
        surfaceView.requestRender();
    }

    public void setPreviewSize(int width, int height){
        previewWidth = width;
        previewHeight = height;
        setFrameSize(width,height);
    }

    /**
     * Always null; snapshots come only from SnapshotFrameRenderer.
     */
    public Bitmap takePicture(){
        return null;
    }
}
