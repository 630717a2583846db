package com.garnefen.editor;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture on a quad with OpenGL ES 2, fitted inside the view with its aspect ratio kept.
 * The off-screen renderer draws into a framebuffer of its own, of the view's size, and leaves it
 * bound so that the pixels can be read right after.
 */
class TextureRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texcoord;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_Position = a_position;\n" +
            "  v_texcoord = a_texcoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_sampler;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
            "}\n";

    // A bitmap's top row is uploaded as texture row t = 0, so the quad's bottom corners take t = 1
    // and the picture stands the right way up, on screen and in the framebuffer, which is read
    // bottom row first and flipped by the reader.
    private static final float[] TEX_VERTICES = {
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    private static final int FLOAT_SIZE_BYTES = 4;

    private int mProgram;
    private int mTexSamplerHandle;
    private int mTexCoordHandle;
    private int mPosCoordHandle;

    private FloatBuffer mTexVertices;
    private FloatBuffer mPosVertices;

    private int mViewWidth;
    private int mViewHeight;
    private int mTexWidth;
    private int mTexHeight;

    private boolean mOffscreen;
    private final int[] mFramebuffer = {0};
    private final int[] mFrameTexture = {0};
    private int mFrameWidth = -1;
    private int mFrameHeight = -1;

    void init() {
        init(false);
    }

    void init(boolean offscreen) {
        mOffscreen = offscreen;
        // A framebuffer made in an earlier GL context went with it.
        mFramebuffer[0] = 0;
        mFrameWidth = -1;
        mFrameHeight = -1;
        mProgram = GLToolbox.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
        mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");

        mTexVertices = floatBuffer(TEX_VERTICES);
        computeOutputVertices();
    }

    void updateTextureSize(int texWidth, int texHeight) {
        mTexWidth = texWidth;
        mTexHeight = texHeight;
        computeOutputVertices();
    }

    void updateViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        computeOutputVertices();
    }

    void renderTexture(int texId) {
        if (mOffscreen) {
            bindFramebuffer();
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glUseProgram(mProgram);
        GLToolbox.checkGlError("glUseProgram");

        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLToolbox.checkGlError("glViewport");

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
        GLES20.glEnableVertexAttribArray(mPosCoordHandle);
        GLToolbox.checkGlError("vertex attribute setup");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(mTexSamplerHandle, 0);
        GLToolbox.checkGlError("texture setup");

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLToolbox.checkGlError("glDrawArrays");
    }

    /**
     * Binds the framebuffer, making it again whenever the view size has changed, with a texture of
     * the view's size as its colour attachment.
     */
    private void bindFramebuffer() {
        if (mFrameWidth != mViewWidth || mFrameHeight != mViewHeight) {
            if (mFramebuffer[0] != 0) {
                GLES20.glDeleteFramebuffers(1, mFramebuffer, 0);
                GLES20.glDeleteTextures(1, mFrameTexture, 0);
            }
            GLES20.glGenTextures(1, mFrameTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mViewWidth, mViewHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLToolbox.initTexParams();

            GLES20.glGenFramebuffers(1, mFramebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameTexture[0], 0);
            GLToolbox.checkGlError("framebuffer setup");
            mFrameWidth = mViewWidth;
            mFrameHeight = mViewHeight;
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
        }
    }

    /**
     * Fits the quad inside the view: the side where the picture is relatively larger spans the
     * whole view, and the other is shrunk to keep the picture's aspect ratio.
     */
    private void computeOutputVertices() {
        float x0 = -1.0f, y0 = -1.0f, x1 = 1.0f, y1 = 1.0f;
        if (mTexWidth > 0 && mTexHeight > 0 && mViewWidth > 0 && mViewHeight > 0) {
            float imageAspectRatio = mTexWidth / (float) mTexHeight;
            float viewAspectRatio = mViewWidth / (float) mViewHeight;
            float relativeAspectRatio = viewAspectRatio / imageAspectRatio;
            if (relativeAspectRatio > 1.0f) {
                x0 = -1.0f / relativeAspectRatio;
                x1 = 1.0f / relativeAspectRatio;
            } else {
                y0 = -relativeAspectRatio;
                y1 = relativeAspectRatio;
            }
        }
        mPosVertices = floatBuffer(new float[]{x0, y0, x1, y0, x0, y1, x1, y1});
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(values)).position(0);
        return buffer;
    }
}
