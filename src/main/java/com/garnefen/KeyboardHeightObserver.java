package com.garnefen;

/**
 * MainActivity implements this and forwards each height to JavaScript in dp.
 */
public interface KeyboardHeightObserver {

    /**
     * Called when the keyboard height has changed.
     *
     * @param height        The height of the keyboard in pixels
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
