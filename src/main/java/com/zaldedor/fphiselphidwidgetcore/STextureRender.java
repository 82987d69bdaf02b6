/*
 * Renders the latest camera or video frame from a SurfaceTexture as one textured quad.
 * surfaceCreated must run first, inside the GL context that will draw: it builds the shader
 * program, looks up its attribute and uniform slots, and creates the external texture whose id the
 * SurfaceTexture is built on. After that, each drawFrame call reads the SurfaceTexture's transform
 * matrix, clears to black and draws the quad through that matrix. A GL error from any checked step
 * is thrown as a RuntimeException.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture that a SurfaceTexture receives onto the current EGL surface,
 * as one full-screen quad. Used by FPhiSurface; a GL context must be current.
 */
public class STextureRender {

    /**
     * Passes positions straight through and multiplies y by uFlip, so -1 mirrors the image top to
     * bottom. Texture coordinates go through the SurfaceTexture's matrix, which holds the stream's
     * own crop and orientation.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "uniform float uFlip;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition.x, aPosition.y * uFlip, 0.0, 1.0);\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * External OES textures need this extension and the samplerExternalOES type; a plain sampler2D
     * cannot read them.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    // x, y, u, v for a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };

    /**
     * Direct and in native byte order, because GL reads vertex data from native memory outside the
     * Java heap.
     */
    private final FloatBuffer quad;
    private final float[] texMatrix = new float[16];
    private int program;
    /**
     * Stays -1 until surfaceCreated has generated the texture.
     */
    private int textureId = -1;
    private int aPosition;
    private int aTexCoord;
    private int uTexMatrix;
    private int uFlip;

    public STextureRender() {
        // 16 floats at 4 bytes each make a 64-byte buffer; position(0) rewinds it after the put.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Builds the program and the texture the SurfaceTexture is created on.
     */
    public void surfaceCreated() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uFlip = GLES20.glGetUniformLocation(program, "uFlip");

        // The texture is bound as GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D, because a
        // SurfaceTexture writes into an external image.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture " + textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures only support CLAMP_TO_EDGE wrapping, so both axes are set to it.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }

    /**
     * Draws the latest image of st; invert flips it vertically (GL's origin is bottom-left).
     */
    public void drawFrame(SurfaceTexture st, boolean invert) {
        // Read on every frame because the matrix can change between images of the stream.
        st.getTransformMatrix(texMatrix);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        quad.position(0);
        // Stride 16 bytes is one x,y,u,v vertex. Starting at float 0 reads x,y; the second pointer
        // starts at float 2 and reads u,v. For example, the second vertex gives position (1,-1)
        // and texture coordinate (1,0).
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aPosition);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aTexCoord);

        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        // With invert, a vertex at y=-1 is placed at y=+1, so the bottom of the image is drawn at
        // the top.
        GLES20.glUniform1f(uFlip, invert ? -1f : 1f);
        // Four vertices in strip order make two triangles covering the viewport from -1 to 1 on
        // both axes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        // Unbinding leaves no external texture bound for other drawing in the same context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    public void checkGlError(String op) {
        // glGetError returns one pending error flag; for example GL_INVALID_OPERATION gives the
        // message "op: glError 0x502".
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int prog = GLES20.glCreateProgram();
        GLES20.glAttachShader(prog, vertex);
        GLES20.glAttachShader(prog, fragment);
        GLES20.glLinkProgram(prog);
        int[] status = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link deletes the program before throwing, so the exception carries the link
        // log.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(prog);
            GLES20.glDeleteProgram(prog);
            throw new RuntimeException("could not link program: " + log);
        }
        return prog;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 (GL_FALSE) means the compile failed. The shader is deleted and its log is
        // put in the exception.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }
}
