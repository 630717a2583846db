package com.garnefen.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Utilities relating to Bitmap class.
 */
class BitmapUtil {

    /**
     * Remove transparency around the scribed text.
     *
     * @param tBitmap Bitmap containing the scribed text.
     * @return Bitmap cropped to remove external transparent pixels as much as possible.
     */
    static Bitmap removeTransparency(Bitmap tBitmap) {
        // Bounds are half-open: first* is inclusive and last* is exclusive. A fully transparent
        // bitmap matches nothing, so the whole bitmap is returned uncropped.
        int firstX = 0, firstY = 0;
        int lastX = tBitmap.getWidth(), lastY = tBitmap.getHeight();
        int[] pixels = new int[tBitmap.getWidth() * tBitmap.getHeight()];

        tBitmap.getPixels(pixels, 0, tBitmap.getWidth(), 0, 0, tBitmap.getWidth(), tBitmap.getHeight());

        loop:
        for (int x = 0; x < tBitmap.getWidth(); x++) {
            for (int y = 0; y < tBitmap.getHeight(); y++) {
                if (pixels[x + (y * tBitmap.getWidth())] != Color.TRANSPARENT) {
                    firstX = x;
                    break loop;
                }
            }
        }
        loop:
        for (int y = 0; y < tBitmap.getHeight(); y++) {
            // Columns left of firstX are all transparent, so the scan can start there.
            for (int x = firstX; x < tBitmap.getWidth(); x++) {
                if (pixels[x + (y * tBitmap.getWidth())]
                        != Color.TRANSPARENT) {
                    firstY = y;
                    break loop;
                }
            }
        }
        loop:
        for (int x = tBitmap.getWidth() - 1; x >= firstX; x--) {
            for (int y = tBitmap.getHeight() - 1; y >= firstY; y--) {
                if (pixels[x + (y * tBitmap.getWidth())]
                        != Color.TRANSPARENT) {
                    lastX = x + 1;
                    break loop;
                }
            }
        }
        loop:
        for (int y = tBitmap.getHeight() - 1; y >= firstY; y--) {
            for (int x = tBitmap.getWidth() - 1; x >= firstX; x--) {
                if (pixels[x + (y * tBitmap.getWidth())]
                        != Color.TRANSPARENT) {
                    lastY = y + 1;
                    break loop;
                }
            }
        }

        return Bitmap.createBitmap(tBitmap, firstX, firstY, lastX - firstX, lastY - firstY);
    }

    /**
     * Extracts a Bitmap from a given GLSurfaceView.
     *
     * @param glSurfaceView GLSurfaceView where we want to get the bitmap from.
     * @param gl            GL10 object that describes the higher-level GL.
     * @return Bitmap extracted from given GLSurfaceView.
     */
    static Bitmap createBitmapFromGLSurface(GLSurfaceView glSurfaceView, GL10 gl) throws OutOfMemoryError {
        int w = glSurfaceView.getWidth();
        int h = glSurfaceView.getHeight();
        return createBitmapFromGL(w, h, gl);
    }

    /**
     * Extracts a Bitmap from a surface that belongs to the given OpenGL instance.
     *
     * @param w             Width of the retrieved bitmap.
     * @param h             Height of the retrieved bitmap.
     * @param gl            GL10 object that describes the higher-level GL.
     * @return Bitmap extracted from the surface that belongs to the given GL instance.
     */
    static Bitmap createBitmapFromGL(int w, int h, GL10 gl) throws OutOfMemoryError {
        // Two full w*h int arrays are held at once, hence the declared OutOfMemoryError.
        int[] pixelArray = new int[w * h];
        int[] pixelTransformed = new int[w * h];
        IntBuffer buf = IntBuffer.wrap(pixelArray);
        buf.position(0);
        try {
            gl.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            int pix;
            for (int y = 0; y < h; y++) {
                int line = y * w;
                //GL returns the rows bottom-up, so they are written in reverse order.
                int countFromEnd = (h - y - 1) * w;
                for (int x = 0; x < w; x++) {
                    pix = pixelArray[line + x];
                    //Swapping the red and blue channels to get ARGB.
                    pixelTransformed[countFromEnd + x] = (pix & 0xff00ff00) | ((pix << 16) & 0x00ff0000) | ((pix >> 16) & 0x000000ff);
                }
            }
            return Bitmap.createBitmap(pixelTransformed, w, h, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
            // A failed read returns null rather than throwing, so callers must check for it.
            return null;
        }
    }

}
