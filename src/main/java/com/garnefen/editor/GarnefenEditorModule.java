/*
 * Forwards JavaScript calls to the ReactGarnefenEditorManager singleton, which it fetches through
 * getInstance on every call. The save and filter calls wrap the React promise in a SafePromise and
 * pass it to the manager, which settles it later. The query calls resolve the wrapper straight
 * away with a flag read from the manager. The mutating calls take no promise: each posts a
 * Runnable to the main looper and returns at once, so JavaScript gets no result or error back.
 * Because all posted work goes through the single main-looper queue, mutations posted from one
 * thread run in the order they were sent.
 */
package com.garnefen.editor;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.garnefen.utils.SafePromise;

/**
 * Native module exposing editor operations to JavaScript; every call forwards to the
 * ReactGarnefenEditorManager singleton.
 */
public class GarnefenEditorModule extends ReactContextBaseJavaModule
{
    /**
     * The same context that is handed to the superclass constructor; no method in this class reads
     * it.
     */
    ReactApplicationContext context;

    public GarnefenEditorModule(ReactApplicationContext context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public String getName()
    {
        // JavaScript finds the module under this name, so renaming it breaks every caller on the
        // JavaScript side.
        return "RCTGarnefenEditorAPI";
    }

    @ReactMethod
    public void saveImage(String credentials, Promise promise)
    {
        final SafePromise safePromise = new SafePromise(promise);

        // Returns without waiting, because the manager holds the wrapper and resolves or rejects
        // it.
        ReactGarnefenEditorManager.getInstance().saveEditedImage(credentials, safePromise);
    }

    @ReactMethod
    public void applyFilterEffects(Promise promise)
    {
        final SafePromise safePromise = new SafePromise(promise);

        ReactGarnefenEditorManager.getInstance().applyFilterEffects(safePromise);
    }

    @ReactMethod
    public void areThereDrawingChanges(Promise promise) {
        final SafePromise safePromise = new SafePromise(promise);

        // The manager is read on the thread that invoked this method, not posted to the main
        // looper the way the mutating calls are.
        safePromise.resolve(ReactGarnefenEditorManager.getInstance().areThereDrawingChanges());
    }

    @ReactMethod
    public void isThereAddedText(Promise promise) {
        final SafePromise safePromise = new SafePromise(promise);

        safePromise.resolve(ReactGarnefenEditorManager.getInstance().isThereAddedText());
    }

    @ReactMethod
    public void areThereAddedStickers(Promise promise)
    {
        final SafePromise safePromise = new SafePromise(promise);

        safePromise.resolve(ReactGarnefenEditorManager.getInstance().areThereAddedStickers());
    }

    /**
     * Mutating calls are posted to the UI thread, so they may return to JavaScript before the
     * change is applied. They are posted to the main looper, not through the current activity,
     * which is null once the activity is gone.
     */
    @ReactMethod
    public void discardBrushDrawingChanges()
    {
        // A fresh Handler is made on every call, and all of them feed the same main-looper queue.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().discardBrushDrawingChanges();
            }
        });
    }

    @ReactMethod
    public void addText(String text)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The text is captured when the call is made, so later calls from JavaScript
                // cannot change what this Runnable adds.
                ReactGarnefenEditorManager.getInstance().addText(text);
            }
        });
    }

    @ReactMethod
    public void addCaption(String caption)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().addCaption(caption);
            }
        });
    }

    @ReactMethod
    public void addSticker(String sticker)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().addSticker(sticker);
            }
        });
    }

    @ReactMethod
    public void removeLastText()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().removeLastText();
            }
        });
    }

    @ReactMethod
    public void removeLastSticker()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().removeLastSticker();
            }
        });
    }

    @ReactMethod
    public void discardTextChanges()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().discardTextChanges();
            }
        });
    }

    @ReactMethod
    public void discardStickerChanges()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ReactGarnefenEditorManager.getInstance().discardStickerChanges();
            }
        });
    }

    @ReactMethod
    public void onUnmount()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // This is the only method that checks the instance for null, so unmounting does
                // nothing when getInstance returns null.
                ReactGarnefenEditorManager instance = ReactGarnefenEditorManager.getInstance();

                if (instance != null)
                    instance.onUnmount();
            }
        });
    }
}
