package com.garnefen.editor;

import android.graphics.Bitmap;

/**
 * callbacks from util save image methods
 */
public interface OnSaveBitmap {

    /**
     * Receives the finished bitmap. The save path in ReactGarnefenEditorManager treats a null
     * bitmap as a failure.
     */
    void onBitmapReady(Bitmap saveBitmap);

    void onFailure(Exception e);
}
