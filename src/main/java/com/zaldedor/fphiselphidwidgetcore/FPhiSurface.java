/*
 * Offscreen frame capture. The constructor builds an EGL pbuffer with an OpenGL ES 2 context and
 * makes it current. Only then is an external texture created through STextureRender, because that
 * GL work needs a current context. A SurfaceTexture on that texture backs the Surface handed out
 * by getSurface. When a producer delivers a frame, onFrameAvailable latches it, draws it, reads
 * the pixels into a reused Bitmap, then sets a flag and wakes any thread blocked in awaitNewImage
 * under a shared lock. release tears the EGL objects down and turns later frame callbacks into
 * no-ops.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FPhiSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = FPhiSurface.class.getSimpleName();

    private STextureRender mTextureRender;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    int mWidth;
    int mHeight;
    EGL10 egl10;
    Bitmap localBitmap;

    /**
     * Lock and monitor guarding mFrameAvailable between the frame callback and awaitNewImage.
     */
    private Object mFrameSyncObject = new Object();

    private ByteBuffer mPixelBuf;

    private boolean mFrameAvailable;

    private boolean VERBOSE = false;

    public FPhiSurface(int width, int height) {
        // Non-positive sizes are rejected before any EGL or bitmap allocation. The bitmap and
        // pbuffer share these dimensions.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }

        egl10 = (EGL10) EGLContext.getEGL();
        mWidth = width;
        mHeight = height;

        localBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        eglSetup();
        makeCurrent();

        setup();
    }

    private void setup() {
        mTextureRender = new STextureRender();
        mTextureRender.surfaceCreated();

        if (VERBOSE) {
            Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
        }

        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mSurface = new Surface(mSurfaceTexture);

        // Four bytes per RGBA pixel, so 640x480 needs 1,228,800 bytes. It is a direct buffer so
        // glReadPixels can write into it.
        mPixelBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        mPixelBuf.order(ByteOrder.LITTLE_ENDIAN);
    }

    private void eglSetup() {
        mEGLDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];

        if (!egl10.eglInitialize(mEGLDisplay, version)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL10");
        }

        // Requests 8 bits for each of the four channels, ES2 rendering and pbuffer support.
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        // At most one config is requested, and configs[0] is used for both the context and the
        // surface.
        if (!egl10.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length, numConfigs)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        mEGLContext = egl10.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
        checkEglError("eglCreateContext");
        if (mEGLContext == null) {
            throw new RuntimeException("null context");
        }
        // The pbuffer is sized like the bitmap, so a full-frame glReadPixels fits mPixelBuf
        // exactly.
        int[] surfaceAttribs = {
                EGL10.EGL_WIDTH, mWidth,
                EGL10.EGL_HEIGHT, mHeight,
                EGL10.EGL_NONE
        };
        mEGLSurface = egl10.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
        checkEglError("eglCreatePbufferSurface");
        if (mEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public void release() {
        // Handles are reset to the no-object sentinels, so a second call skips EGL teardown and
        // onFrameAvailable stops drawing.
        if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
            egl10.eglDestroySurface(mEGLDisplay, mEGLSurface);
            egl10.eglDestroyContext(mEGLDisplay, mEGLContext);
            egl10.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL10.EGL_NO_DISPLAY;
        mEGLContext = EGL10.EGL_NO_CONTEXT;
        mEGLSurface = EGL10.EGL_NO_SURFACE;

        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }

        mTextureRender = null;
        mSurface = null;
        mSurfaceTexture = null;
    }


    public void makeCurrent() {
        // Binds the context to the calling thread. GL calls elsewhere in this class depend on it
        // being current there.
        if (!egl10.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void awaitNewImage() {
        final int TIMEOUT_MS = 2500;

        synchronized (mFrameSyncObject) {
            // Any wakeup that leaves the flag unset throws, including a timeout after 2500 ms.
            while (!mFrameAvailable) {
                try {
                    mFrameSyncObject.wait(TIMEOUT_MS);
                    if (!mFrameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // Clearing the flag means each delivered frame satisfies only one wait.
            mFrameAvailable = false;
        }

        mTextureRender.checkGlError("before updateTexImage");
        mSurfaceTexture.updateTexImage();
    }

    public void drawImage(boolean invert) {
        mTextureRender.drawFrame(mSurfaceTexture, invert);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // After release the display is the sentinel, so late frames are ignored. The GL calls here
        // need this object's context current on the callback's thread.
        if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
            mSurfaceTexture.updateTexImage();
            // Draws with the invert flag set before reading the pixels back into localBitmap.
            drawImage(true);
            getBitmapPrivate();
            synchronized (mFrameSyncObject) {
                mFrameAvailable = true;
                mFrameSyncObject.notifyAll();
            }
        }

    }

    public void saveFrame(String filename) throws IOException {
        mPixelBuf.rewind();
        // Reads whatever is currently in the framebuffer, not necessarily a freshly awaited frame.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, mPixelBuf);

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mPixelBuf.rewind();
            bmp.copyPixelsFromBuffer(mPixelBuf);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bmp.recycle();
        } finally {
            // The stream is closed even if bitmap creation or compression throws.
            if (bos != null) bos.close();
        }
        Log.d(TAG, " Saved " + mWidth + "x" + mHeight + " frame as '" + filename + "'");
    }

    private void getBitmapPrivate() {
        // Rewinds so that both the GL read and the bitmap copy start at byte 0.
        mPixelBuf.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuf);

        mPixelBuf.rewind();
        localBitmap.copyPixelsFromBuffer(mPixelBuf);
    }

    public Bitmap getBitmap() {
        // Returns the same Bitmap instance every time. It is overwritten in place by each new
        // frame.
        return localBitmap;
    }

    private void checkEglError(String msg) {
        int error;
        // Reports the EGL error code in hex along with the failing step.
        if ((error = egl10.eglGetError()) != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

}
