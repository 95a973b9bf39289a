/*
 * Converts a YUV 4:2:0 frame to RGB on the GPU. buildProgram links the fixed vertex shader with a
 * fragment shader wrapped around the chroma snippet, and points sampler tex i at texture unit
 * index + i. uploadTexture fills slot i, and drawFrame binds slot i to that same unit before
 * drawing the quad as a four-vertex strip. Subclasses change only the snippet, the slot count and
 * the upload layout.
 */
package com.android.glframe;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a planar YUV 4:2:0 (I420) frame with OpenGL ES 2.0: three GL_LUMINANCE textures, Y of
 * width x height and U, V of width/2 x height/2, turned to RGB in the fragment shader (BT.601, full
 * range). The quad is given in the frame's own axes and turned a quarter turn clockwise onto the
 * surface, so a W x H frame stands upright in an H x W surface. Every call but setVertices belongs
 * on the GL thread.
 */
public class YuvProgram {
    public static final String TAG = "YuvProgram";

    /** The full quad as a triangle strip: bottom left, bottom right, top left, top right. */
    public static final float[] SQUARE_VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};

    // Frame row 0 is the top of the picture, so the quad's top corners take t = 0.
    private static final float[] TEXTURE_COORDS = {0, 1, 1, 1, 0, 0, 1, 0};

    /**
     * For example, frame corner (-1, -1) lands at surface (-1, 1), and frame corner (1, 1) lands
     * at (1, -1).
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            // frame (x, y) to surface (y, -x): the top edge goes right, the left edge goes up
            + "    gl_Position = vec4(aPosition.y, -aPosition.x, 0.0, 1.0);\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Three-plane default: U and V come from the red component of tex1 and tex2.
     */
    private static final String YUV_CHROMA = "uniform sampler2D tex1;\n"
            + "uniform sampler2D tex2;\n"
            + "vec2 chroma(vec2 p) {\n"
            + "    return vec2(texture2D(tex1, p).r, texture2D(tex2, p).r);\n"
            + "}\n";

    private final int index;
    private final String chromaShader;
    /**
     * GL texture names by slot, 0 until uploadTexture generates one; the length sets how many
     * samplers are given units.
     */
    private final int[] textures;

    /**
     * Stays 0 after any compile or link failure, which is what isProgramBuilt reports.
     */
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    /**
     * Not final because setVertices swaps in a new buffer, which the next drawFrame picks up.
     */
    private FloatBuffer vertexBuffer = floatBuffer(SQUARE_VERTICES);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEXTURE_COORDS);

    /** @param index the program's index: its textures take units index, index + 1, ... */
    public YuvProgram(int index) {
        this(index, YUV_CHROMA, 3);
    }

    /**
     * @param chromaShader GLSL that declares the chroma samplers tex1... and a function
     *                     {@code vec2 chroma(vec2 p)} giving (U, V) at p in 0..1
     */
    protected YuvProgram(int index, String chromaShader, int textureCount) {
        this.index = index;
        this.chromaShader = chromaShader;
        this.textures = new int[textureCount];
    }

    public boolean isProgramBuilt() {
        return program != 0;
    }

    public void buildProgram() {
        // Subtracting 0.5 centres the stored chroma on zero. For example, U = V = 0.5 gives uv =
        // (0, 0) and a gray of value y, while U = 1.0 adds 1.772 * 0.5 = 0.886 to blue.
        String fragmentShader = "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform sampler2D tex0;\n"
                + chromaShader
                + "void main() {\n"
                + "    float y = texture2D(tex0, vTexCoord).r;\n"
                + "    vec2 uv = chroma(vTexCoord) - 0.5;\n"
                + "    gl_FragColor = vec4(y + 1.402 * uv.y, y - 0.344 * uv.x - 0.714 * uv.y,"
                + " y + 1.772 * uv.x, 1.0);\n"
                + "}\n";
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (vertex == 0 || fragment == 0) {
            return;
        }
        int linked = GLES20.glCreateProgram();
        GLES20.glAttachShader(linked, vertex);
        GLES20.glAttachShader(linked, fragment);
        GLES20.glLinkProgram(linked);
        int[] status = new int[1];
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(linked));
            GLES20.glDeleteProgram(linked);
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(linked, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(linked, "aTexCoord");
        // glUniform1i writes to the program in use, so the program is made current before the
        // samplers are assigned.
        GLES20.glUseProgram(linked);
        for (int i = 0; i < textures.length; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(linked, "tex" + i), index + i);
        }
        program = linked;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Callers treat 0 as failure; the info log is written and the shader deleted first.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** The quad as a triangle strip of four (x, y) corners in the frame's own axes. */
    public void setVertices(float[] vertices) {
        // Copies into a new direct buffer; drawFrame draws four vertices, so eight floats are
        // expected.
        vertexBuffer = floatBuffer(vertices);
    }

    public void buildTextures(Buffer y, Buffer u, Buffer v, int width, int height) {
        uploadTexture(0, GLES20.GL_LUMINANCE, y, width, height);
        // Chroma planes are half size on both axes: a 4 x 2 frame gives 8 Y bytes and 2 x 1 bytes
        // each for U and V.
        uploadTexture(1, GLES20.GL_LUMINANCE, u, width / 2, height / 2);
        uploadTexture(2, GLES20.GL_LUMINANCE, v, width / 2, height / 2);
    }

    /** Makes texture i the first time and uploads pixels into it. */
    protected void uploadTexture(int i, int format, Buffer pixels, int width, int height) {
        // Generation and sampling parameters happen once per slot, and later calls only rebind and
        // re-upload. glTexImage2D reallocates the storage, so the size may change between frames.
        if (textures[i] == 0) {
            GLES20.glGenTextures(1, textures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Linear filtering without mipmaps plus edge clamping keep non-power-of-two textures
            // complete in OpenGL ES 2.0. The default mipmapped min filter would leave a texture
            // that has only level 0 unusable.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
        // Rows are tightly packed; with the default alignment of 4, a 2-byte chroma row would be
        // read as if padded to 4 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    public void drawFrame() {
        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex arrays from direct, native-order memory, and rewinding to position 0
        // makes it start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
