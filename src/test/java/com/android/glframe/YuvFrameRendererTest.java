/*
 * Checks YuvFrameRenderer through the recording shadow. It covers the three plane uploads at their
 * sizes and the quad that fits a frame, turned upright, inside a 2 x 4 surface. It also covers the
 * unbuilt state after a compile failure.
 */
package com.android.glframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class YuvFrameRendererTest {
    private YuvFrameRenderer renderer;

    @Before
    public void setUp() {
        RecordingGLES20.uploads.clear();
        GLSurfaceView view = new GLSurfaceView(Robolectric.buildActivity(Activity.class).setup().get());
        // GLSurfaceView needs the client version set before setRenderer.
        view.setEGLContextClientVersion(2);
        renderer = new YuvFrameRenderer(view);
        view.setRenderer(renderer);
        renderer.setPreviewSize(4, 2);
    }

    /**
     * Runs create, a 2 x 4 resize and a draw, then reports whether any recorded vertex array
     * equals quad.
     */
    private boolean drawsQuad(float... quad) throws InterruptedException {
        RecordingGLES20.vertexArrays.clear();
        RecordingGLES20.onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 2, 4);
            renderer.onDrawFrame(null);
        });
        return RecordingGLES20.vertexArrays.contains(Arrays.toString(quad));
    }

    @Test
    public void job1_drawHandsGlesTheThreePlanesAtTheirSizes() throws Exception {
        renderer.updateFrame(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, new byte[]{8, 9}, new byte[]{-8, -9});
        assertTrue(drawsQuad(YuvProgram.SQUARE_VERTICES));
        int luminance = GLES20.GL_LUMINANCE;
        assertEquals(Arrays.asList(luminance + " 4x2 [0, 1, 2, 3, 4, 5, 6, 7]",
                luminance + " 2x1 [8, 9]", luminance + " 2x1 [-8, -9]"), RecordingGLES20.uploads);

        renderer.setFrameSize(4, 4); // only the height changes
        renderer.updateFrame(new byte[16], new byte[4], new byte[4]);
        // The 4 x 4 frame fits as a 2 x 2 square across the full width, so it spans half the
        // surface height. Frame x, which maps to surface height, therefore shrinks to ±0.5.
        assertTrue(drawsQuad(-0.5f, -1, 0.5f, -1, -0.5f, 1, 0.5f, 1));
        assertTrue(RecordingGLES20.uploads.contains(luminance + " 2x2 [0, 0, 0, 0]"));
    }

    @Test
    public void job5_letterboxShrinksTheQuadAlongOneAxis() throws Exception {
        renderer.setFrameSize(8, 1);
        renderer.updateFrame(new byte[8], new byte[2], new byte[2]);
        // Upright, the 8 x 1 frame is 1 wide and 8 tall. Full height leaves a width of 0.5 out of
        // 2, so frame y, the surface's horizontal axis, is ±0.25.
        assertTrue(drawsQuad(-1, -0.25f, 1, -0.25f, -1, 0.25f, 1, 0.25f));
        renderer.setFrameSize(2, 4);
        // Upright 4 x 2 against the 2 x 4 surface fills the full width and only 1 of the 4 height,
        // so frame x is ±0.25. No new frame is needed for the quad to change.
        assertTrue(drawsQuad(-0.25f, -1, 0.25f, -1, -0.25f, 1, 0.25f, 1));
        renderer.setFrameSize(8, 4);
        // Upright, 4 x 8 has the surface's own aspect, so the full quad comes back.
        assertTrue(drawsQuad(YuvProgram.SQUARE_VERTICES));
    }

    @Test
    public void programLeftUnbuiltWhenAShaderFailsToCompile() {
        RecordingGLES20.compileStatus = GLES20.GL_FALSE;
        try {
            YuvProgram program = new YuvProgram(0);
            program.buildProgram();
            assertFalse(program.isProgramBuilt());
        } finally {
            RecordingGLES20.compileStatus = GLES20.GL_TRUE;
        }
    }
}
