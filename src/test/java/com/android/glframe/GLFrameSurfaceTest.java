/*
 * Drives GLFrameSurface's renderer callbacks by hand through the recording GLES20 shadow and
 * checks what gets recorded. It covers the Y plus interleaved VU chroma uploads, the re-upload
 * after a size change, and the OpenGL ES 2.0 check made when the surface is built from attributes.
 * It also covers takePicture, which waits for a draw on another thread to read pixels.
 */
package com.android.glframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class GLFrameSurfaceTest {
    private Activity activity;
    private GLFrameSurface surface;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() {
        RecordingGLES20.uploads.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        surface = new GLFrameSurface(activity);
        // The renderer is pulled out by reflection so its callbacks can be called directly.
        renderer = ReflectionHelpers.getField(surface, "mRenderer");
        surface.setPreviewSize(4, 2);
    }

    @Test
    public void job2_updateHandsGlesYAndNv21Chroma() throws Exception {
        // Each chroma pair takes its first byte from the third array: -8 from the third and 8 from
        // the second give [-8, 8], then -9 and 9.
        surface.update(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, new byte[]{8, 9}, new byte[]{-8, -9});
        RecordingGLES20.onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 2, 4);
            renderer.onDrawFrame(null);
        });
        assertEquals(Arrays.asList(GLES20.GL_LUMINANCE + " 4x2 [0, 1, 2, 3, 4, 5, 6, 7]",
                GLES20.GL_LUMINANCE_ALPHA + " 2x1 [-8, 8, -9, 9]"), RecordingGLES20.uploads);

        // A 4 x 4 frame makes 2 x 2 pairs, eight bytes, which are re-uploaded even though the
        // width stays the same.
        surface.setPreviewSize(4, 4); // only the height changes
        surface.update(new byte[16], new byte[4], new byte[4]);
        RecordingGLES20.onGlThread(() -> renderer.onDrawFrame(null));
        assertTrue(RecordingGLES20.uploads.contains(GLES20.GL_LUMINANCE_ALPHA + " 2x2 [0, 0, 0, 0, 0, 0, 0, 0]"));
    }

    @Test
    public void job3_inflatingChecksForOpenGlEs2() {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 is 2.0 and
        // 0x10001 is 1.1.
        info.reqGlEsVersion = 0x20000;
        shadowOf(activityManager).setDeviceConfigurationInfo(info);
        new GLFrameSurface(activity, Robolectric.buildAttributeSet().build());

        info.reqGlEsVersion = 0x10001;
        assertThrows(IllegalStateException.class,
                () -> new GLFrameSurface(activity, Robolectric.buildAttributeSet().build()));
    }

    @Test
    public void job4_takePictureReadsTheNextDrawUpright() throws Exception {
        surface.update(new byte[8], new byte[2], new byte[2]);
        AtomicBoolean done = new AtomicBoolean();
        // takePicture blocks the test thread until a draw happens, so draws run in a loop on their
        // own thread until it returns.
        Thread glThread = new Thread(() -> {
            renderer.onSurfaceCreated(null, null);
            while (!done.get()) {
                renderer.onDrawFrame(null);
                Thread.yield();
            }
        });
        glThread.start();
        Bitmap picture = surface.takePicture();
        done.set(true);
        glThread.join();

        assertEquals(Bitmap.Config.ARGB_8888, picture.getConfig());
        assertEquals(2, picture.getWidth());
        // The 4 x 2 frame comes back upright, 2 wide and 4 tall.
        assertEquals(4, picture.getHeight());
        // read pixel k is RGBA (k, 0x80, 0x40, 0xff), and GL's bottom row comes first
        for (int k = 0; k < 8; k++) {
            // Worked case: k = 5 lands at (1, 1) and reads 0xff058040, which is alpha ff, red 5,
            // green 80 and blue 40.
            assertEquals(0xff008040 | k << 16, picture.getPixel(k % 2, 3 - k / 2));
        }
    }

    @Test
    public void job4_takePictureWithoutADrawGivesNullAfterTheTimeout() {
        long start = System.currentTimeMillis();
        assertNull(surface.takePicture());
        // With no draw thread, the call waits out at least 3000 ms and then returns null.
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
