/*
 * Draws the latest YUV frame through an RgbaProgram and can copy the rendered surface into a
 * Bitmap. The caller thread writes Y bytes and interleaved chroma into buffers sized by
 * setPreviewSize/setFrameSize, then requests a render. The GL thread draws them in onDrawFrame
 * under the same monitor. takePicture raises a flag that the GL thread answers after drawing, and
 * the Bitmap comes back through the snapshot field.
 */
package com.android.glframe;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SnapshotFrameRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = "GLFrameRenderer";

    private RgbaProgram program = new RgbaProgram(0);

    private ByteBuffer yBuffer;
    private ByteBuffer chromaBuffer;

    private int previewWidth;
    private int previewHeight;

    private int frameWidth;
    private int frameHeight;

    private GLSurfaceView surfaceView;

    /**
     * Set by takePicture on the caller thread and cleared by the GL thread once snapshot is
     * filled; it is also the condition takePicture waits on.
     */
    private boolean captureRequested = false;
    private Object captureLock = new Object();
    /**
     * takePicture gives up after about 3 s and rechecks the flag every 20 ms, so a missed notify
     * costs at most one interval.
     */
    private final long captureTimeoutMs = 3000L;
    private final long waitIntervalMs = 20L;

    public SnapshotFrameRenderer(GLSurfaceView surfaceView){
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
        // Holding this keeps updateFrame and setFrameSize from refilling or replacing the buffers
        // while they are uploaded.
        synchronized (this) {
            if (yBuffer != null) {
                yBuffer.position(0);
                chromaBuffer.position(0);
                program.buildTextures(yBuffer, chromaBuffer, frameWidth,
                        frameHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                program.drawFrame();
            }
            
            // The capture runs after drawing in the same call, so glReadPixels sees the frame just
            // drawn; with no frame yet it reads whatever the surface holds.
            if (captureRequested) {
                readPixelsToBitmap();
                synchronized (captureLock) {
                    // Cleared and notified under captureLock, so the waiting takePicture wakes
                    // with snapshot already assigned.
                    captureRequested = false;
                    captureLock.notifyAll();
                }
            }
        }
    }

    public void setFrameSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // Fits the frame inside the preview and keeps its aspect ratio, with both ratios taken as
        // height over width. Example: a 1080x1920 preview gives 1.778 and a 640x480 frame gives
        // 0.75, so the else branch sets w = 0.75/1.778 ≈ 0.42 and the quad fills the full width
        // and ±0.42 of the height.
        if (previewWidth > 0 && previewHeight > 0) {
            float screenRatio = (float) previewHeight / (float) previewWidth;
            float frameRatio = (float) height / (float) width;
            if (screenRatio == frameRatio) {
                // Through setPreviewSize both sizes are the same, so this full quad is the one
                // chosen.
                program.setVertices(YuvProgram.SQUARE_VERTICES);
            } else if (screenRatio < frameRatio) {
                float w = screenRatio / frameRatio;
                // Corners run bottom-left, bottom-right, top-left, top-right, with x squeezed to
                // ±w at full height.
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
        // Chroma holds one V,U pair per 2x2 block: 640x480 gives 307200 Y bytes and 153600 chroma
        // bytes, or 76800 pairs.
        int chromaSize = yarraySize / 2;
        Log.i(TAG," yarraySize = "+yarraySize);
        // Reallocation happens under this, so onDrawFrame never pairs the new sizes with the old
        // buffers.
        synchronized (this) {
            frameWidth = width;
            frameHeight = height;
            yBuffer = ByteBuffer.allocate(yarraySize);
            chromaBuffer = ByteBuffer.allocate(chromaSize);
        }
    }

    /**
     * setPreviewSize or setFrameSize must have run first, and rawY must fit in width*height bytes.
     * The planar rawU and rawV are joined into NV21 order: V,U pairs, V first.
     */
    public void updateFrame(byte[] rawY, byte[] rawU, byte[] rawV) {
        synchronized (this) {
            yBuffer.clear();
            Log.i(TAG," length = "+rawY.length);
            yBuffer.put(rawY, 0, rawY.length);
            chromaBuffer.clear();
            // The loop runs over rawV, so rawU must be at least as long; more pairs than
            // chromaBuffer holds throws BufferOverflowException.
            for (int i = 0; i < rawV.length; i++) {
                chromaBuffer.put(rawV[i]).put(rawU[i]);
            }
        }
        // Called after the lock is released, so the GL thread can take the lock to draw.
        surfaceView.requestRender();
    }

    public void setPreviewSize(int width, int height){
        previewWidth = width;
        previewHeight = height;
        setFrameSize(width,height);
    }

    /**
     * Blocks until onDrawFrame clears the flag. Called on the GL thread itself, it can only return
     * through the 3 s timeout.
     */
    public Bitmap takePicture(){
        captureRequested = true;
        surfaceView.requestRender();
        long start = System.currentTimeMillis();
        synchronized (captureLock) {
            while (captureRequested) {
                try {
                    captureLock.wait(waitIntervalMs);
                    // On timeout it returns whatever snapshot holds, which may be null or an
                    // earlier capture.
                    if (System.currentTimeMillis() - start > captureTimeoutMs) {
                        Log.w(TAG, "Timeout waiting");
                        break;
                    }
                } catch (InterruptedException e) {
                    // keep waiting for the render thread
                }
            }
        }
        Log.i(TAG, "takePicture cost: " + (System.currentTimeMillis() - start));
        return snapshot;
    }


    private Bitmap snapshot = null;

    // reads the surface with the preview sides swapped, flips it vertically and swaps red and blue
    private void readPixelsToBitmap() {
        // The surface is read previewHeight wide by previewWidth tall, so each of the previewWidth
        // rows holds previewHeight pixels.
        int bitmapBuffer[] = new int[previewHeight * previewWidth];
        int bitmapSource[] = new int[previewHeight * previewWidth];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        GLES20.glReadPixels(0, 0, previewHeight, previewWidth, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
        int sourceOffset, targetOffset;
        for (int i = 0; i < previewWidth; i++) {
            sourceOffset = i * previewHeight;
            // Row i goes to row previewWidth-1-i, which turns GL's bottom-up rows into the
            // Bitmap's top-down order.
            targetOffset = (previewWidth - i - 1) * previewHeight;
            for (int j = 0; j < previewHeight; j++) {
                int texturePixel = bitmapBuffer[sourceOffset + j];
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0x00ff0000;
                // Keeps bytes 3 and 1 and swaps bytes 0 and 2: 0xAABBCCDD becomes 0xAADDCCBB.
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                bitmapSource[targetOffset + j] = pixel;
            }
        }
        // The previous snapshot is recycled before it is replaced, so a Bitmap that takePicture
        // returned earlier stops being usable.
        if (snapshot != null && !snapshot.isRecycled()) {
            snapshot.recycle();
            snapshot = null;
        }
         long start = System.currentTimeMillis();
        snapshot = Bitmap.createBitmap(bitmapSource, previewHeight, previewWidth, Bitmap.Config.ARGB_8888);
        Log.i(TAG, "createBitmap cost: " + (System.currentTimeMillis() - start));
    }
}
