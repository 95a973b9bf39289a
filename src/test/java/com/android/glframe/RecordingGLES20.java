/*
 * Robolectric shadow of GLES20 that replaces a few calls so tests can read, as strings, what the
 * code under test sent to GL. It also lets tests control shader compile results and read-back
 * pixels, while every other call keeps ShadowGLES20's behaviour.
 */
package com.android.glframe;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Keeps Robolectric's ids and records what reaches GLES20: each texture upload as
 * "format width x height [bytes]" and each vertex array as "[floats]". Shaders compile with
 * compileStatus. glReadPixels fills pixel k with the RGBA bytes (k, 0x80, 0x40, 0xff).
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * These lists are static and shared across tests, so setUp clears uploads. They are
     * copy-on-write because GL calls are recorded on threads other than the asserting one.
     */
    public static final List<String> uploads = new CopyOnWriteArrayList<>();
    public static final List<String> vertexArrays = new CopyOnWriteArrayList<>();
    /**
     * A test that sets this must restore it, since the value outlives the test.
     */
    public static int compileStatus = GLES20.GL_TRUE;

    /** Plays GLSurfaceView's GL thread, which Robolectric never starts: runs gl on a thread. */
    public static void onGlThread(Runnable gl) throws InterruptedException {
        Thread thread = new Thread(gl);
        thread.start();
        // Joining makes the GL work finish, and its records become visible, before the test
        // asserts.
        thread.join();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
        params[offset] = compileStatus;
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalFormat, int width,
            int height, int border, int format, int type, Buffer pixels) {
        // Reads a duplicate so the caller's buffer position stays put; only the bytes between
        // position and limit are recorded.
        ByteBuffer data = ((ByteBuffer) pixels).duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        uploads.add(format + " " + width + "x" + height + " " + Arrays.toString(bytes));
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, Buffer pointer) {
        FloatBuffer data = ((FloatBuffer) pointer).duplicate();
        float[] floats = new float[data.remaining()];
        data.get(floats);
        vertexArrays.add(Arrays.toString(floats));
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type,
            Buffer pixels) {
        IntBuffer out = ((IntBuffer) pixels).duplicate();
        for (int k = 0; k < width * height; k++) {
            // For example, k = 3 gives 0xff408003, bytes 03 80 40 ff; a k above 255 would spill
            // into the green byte.
            out.put(0xff408000 | k); // little-endian RGBA bytes
        }
    }
}
