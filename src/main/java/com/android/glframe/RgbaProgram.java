/*
 * Supplies YuvProgram with a chroma function that reads one two-channel texture instead of two
 * planes. It then uploads the Y plane and the interleaved pairs into texture slots 0 and 1.
 */
package com.android.glframe;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Draws a Y plane with NV21 chroma (V,U pairs) through YuvProgram's GL code: Y as a GL_LUMINANCE
 * texture and the pairs as one GL_LUMINANCE_ALPHA texture of width/2 x height/2, V in luminance
 * and U in alpha.
 */
public class RgbaProgram extends YuvProgram {

    /**
     * In chroma, alpha holds U and luminance holds V, so vec2(vu.a, vu.r) returns (U, V) in the
     * order the conversion expects.
     */
    private static final String VU_CHROMA = "uniform sampler2D tex1;\n"
            + "vec2 chroma(vec2 p) {\n"
            + "    vec4 vu = texture2D(tex1, p);\n"
            + "    return vec2(vu.a, vu.r);\n"
            + "}\n";

    public RgbaProgram(int index) {
        super(index, VU_CHROMA, 2);
    }

    public void buildTextures(Buffer y, Buffer vuPairs, int width, int height) {
        uploadTexture(0, GLES20.GL_LUMINANCE, y, width, height);
        uploadTexture(1, GLES20.GL_LUMINANCE_ALPHA, vuPairs, width / 2, height / 2);
    }
}
