/*
 * React Native view manager for the editor view. It creates the view, maps each JS prop onto
 * brush, text-color or filter settings, and exposes imperative calls (text, captions, stickers,
 * discards, apply, save) that all act on the most recently created view. createViewInstance must
 * run before any imperative call, because that is what sets viewInstance. Saving picks one of two
 * paths. If brush, text or sticker overlays exist, the drawn editor area is captured on the main
 * thread and written as a JPEG in the background. Otherwise the view's own bitmap is saved through
 * STImageManipulator. Every result is reported through a SafePromise.
 */
package com.garnefen.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.garnefen.R;
import com.garnefen.STImageManipulator;
import com.garnefen.utils.SafePromise;

import java.io.File;
import java.io.FileOutputStream;

public class ReactGarnefenEditorManager extends SimpleViewManager<GarnefenEditorView> {

    public static final String REACT_CLASS = "RCTGarnefenEditorView";
    /**
     * Shared object returned by getInstance, created on the first call.
     */
    private static ReactGarnefenEditorManager instance = null;

    ThemedReactContext context;
    /**
     * Set by each createViewInstance call, replacing any earlier view, so every imperative method
     * below reaches only the latest view. It is null until the first view is created.
     */
    GarnefenEditorView viewInstance;

    public static ReactGarnefenEditorManager getInstance() {
        if (instance == null) {
            instance = new ReactGarnefenEditorManager();
        }
        return instance;
    }

    @Override
    public GarnefenEditorView createViewInstance(ThemedReactContext reactContext) {
        this.context = reactContext;
        viewInstance = new GarnefenEditorView(context);
        return viewInstance;
    }

    @ReactProp(name = "src")
    public void setSource(GarnefenEditorView view, @Nullable String source) {
        view.setSource(source);
    }

    @ReactProp(name = "mode")
    public void setMode(GarnefenEditorView view, @Nullable String mode) {
        BrushDrawingView bv = view.findViewById(R.id.brush_drawing_view);
        // Brush drawing is enabled only for the exact mode "brushDrawing". Any other mode, or a
        // removed one (null), turns it off.
        bv.setBrushDrawingMode("brushDrawing".equals(mode));
        view.setMode(mode);
    }

    @ReactProp(name = "brushPreset")
    public void setBrushPreset(GarnefenEditorView view, int val) {
        BrushDrawingView bv = view.findViewById(R.id.brush_drawing_view);
        bv.setBrushPreset(val);
    }

    @ReactProp(name = "brushColor")
    public void setBrushColor(GarnefenEditorView view, @Nullable String color) {
        // A removed prop arrives as null and leaves the current brush color unchanged.
        if(color == null) return;
        // Props carry six hex digits without '#'. The "#FF" prefix turns them into an opaque
        // #AARRGGBB string, e.g. "00FF00" becomes "#FF00FF00", which is opaque green. Text that is
        // not hex makes Color.parseColor throw IllegalArgumentException.
        int colorInt = Color.parseColor("#FF" + color);
        BrushDrawingView bv = view.findViewById(R.id.brush_drawing_view);
        bv.setBrushColor(colorInt);
    }

    @ReactProp(name ="textColor")
    public void setTextColor(GarnefenEditorView view, @Nullable String color) {
        if(color == null) return;
        int colorInt = Color.parseColor("#FF" + color);
        view.setTextColor(colorInt);
    }

    /**
     * -9999 is the defaultInt React passes when the prop is unset or removed, so it means "no
     * value" and the filter is removed. A genuine value of -9999 therefore can never be applied.
     * Every int filter prop below uses the same sentinel.
     */
    @ReactProp(name = "brightness", defaultInt = -9999)
    public void setBrightness(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("brightness");
        } else {
            view.setFilterEffectChange("brightness", val);
        }
    }

    @ReactProp(name = "autoFix", defaultInt = -9999)
    public void setAutoFix(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("autoFix");
        } else {
            view.setFilterEffectChange("autoFix", val);
        }
    }

    @ReactProp(name = "blackWhite", defaultInt = -9999)
    public void setBlackWhite(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("blackWhite");
        } else {
            view.setFilterEffectChange("blackWhite", val);
        }
    }

    @ReactProp(name = "contrast", defaultInt = -9999)
    public void setContrast(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("contrast");
        } else {
            view.setFilterEffectChange("contrast", val);
        }
    }

    @ReactProp(name = "fillLight", defaultInt = -9999)
    public void setFillLight(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("fillLight");
        } else {
            view.setFilterEffectChange("fillLight", val);
        }
    }

    @ReactProp(name = "fishEye", defaultInt = -9999)
    public void setFishEye(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("fishEye");
        } else {
            view.setFilterEffectChange("fishEye", val);
        }
    }

    @ReactProp(name = "grain", defaultInt = -9999)
    public void setGrain(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("grain");
        } else {
            view.setFilterEffectChange("grain", val);
        }
    }

    @ReactProp(name = "saturate", defaultInt = -9999)
    public void setSaturate(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("saturate");
        } else {
            view.setFilterEffectChange("saturate", val);
        }
    }

    @ReactProp(name = "sharpen", defaultInt = -9999)
    public void setSharpen(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("sharpen");
        } else {
            view.setFilterEffectChange("sharpen", val);
        }
    }

    @ReactProp(name = "temperature", defaultInt = -9999)
    public void setTemperature(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("temperature");
        } else {
            view.setFilterEffectChange("temperature", val);
        }
    }

    @ReactProp(name = "vignette", defaultInt = -9999)
    public void setVignette(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("vignette");
        } else {
            view.setFilterEffectChange("vignette", val);
        }
    }


    /**
     * Boolean props have no removal branch: a removed prop arrives as false and is passed on to
     * setFilterEffectChange like any other value.
     */
    @ReactProp(name = "crossProcess")
    public void setCrossProcess(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("crossProcess", val);
    }

    @ReactProp(name = "documentary")
    public void setDocumentary(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("documentary", val);
    }

    /**
     * Same null-means-remove rule as the int sentinel. A given color is made opaque with the "#FF"
     * prefix before use.
     */
    @ReactProp(name = "duoTone")
    public void setDuoTone(GarnefenEditorView view, @Nullable String val) {
        if(val == null) {
            view.removeFilterEffect("duoTone");
        } else {
            int colorInt = Color.parseColor("#FF" + val);
            view.setFilterEffectChange("duoTone", colorInt);
        }
    }

    @ReactProp(name = "grayscale")
    public void setGrayScale(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("grayscale", val);
    }

    @ReactProp(name = "lomoish")
    public void setLomoish(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("lomoish", val);
    }

    @ReactProp(name = "negative")
    public void setNegative(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("negative", val);
    }

    @ReactProp(name = "posterize")
    public void setPosterize(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("posterize", val);
    }

    @ReactProp(name = "sepia")
    public void setSepia(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("sepia", val);
    }

    @ReactProp(name = "tint")
    public void setTint(GarnefenEditorView view, @Nullable String val) {
        if(val == null) {
            view.removeFilterEffect("tint");
        } else {
            int colorInt = Color.parseColor("#FF" + val);
            view.setFilterEffectChange("tint", colorInt);
        }
    }

    /**
     * Rotation shares the -9999 sentinel, so any other int, including 0 or negative values, is
     * handed to the view unchanged.
     */
    @ReactProp(name = "rotate", defaultInt = -9999)
    public void setRotate(GarnefenEditorView view, int val) {
        if(val == -9999) {
            view.removeFilterEffect("rotate");
        } else {
            view.setFilterEffectChange("rotate", val);
        }
    }

    @ReactProp(name = "flipHorizontal")
    public void setFlipHorizontal(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("flipHorizontal", val);
    }

    @ReactProp(name = "flipVertical")
    public void setFlipVertical(GarnefenEditorView view, boolean val) {
        view.setFilterEffectChange("flipVertical", val);
    }

    /**
     * Precondition: a view has been created. viewInstance is dereferenced without a check.
     */
    public void discardBrushDrawingChanges() {
        BrushDrawingView bv = viewInstance.findViewById(R.id.brush_drawing_view);
        bv.clearAll();
    }

    /**
     * The promise resolves with null instead of the bitmap, so JS learns only whether the filters
     * were applied or why they failed.
     */
    public void applyFilterEffects(final SafePromise promise) {
        viewInstance.applyFilterEffects(new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap saveBitmap) {
                promise.resolve(null);
            }

            @Override
            public void onFailure(Exception e) {
                promise.reject("ApplyFilterEffects failure", e);
            }
        });
    }

    /**
     * When no view has been created, the method returns at once and the promise is neither
     * resolved nor rejected.
     */
    public void saveEditedImage(final String imagePath, final SafePromise promise) {
        if(viewInstance == null) return;
        // Brush strokes, texts and stickers exist only as views drawn over the image, so their
        // presence decides whether the screen must be captured. With none, the view's stored
        // bitmap already holds the full result.
        boolean areThereChanges = areThereOverlayChanges();
        if(areThereChanges) {
            // The capture task is started from the main looper because AsyncTask.execute must be
            // called on the UI thread, and onPreExecute, which reads views, runs on the calling
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    saveScreenContentAsFile(imagePath, promise);
                }
            });
        } else {
            // get view bitmap as it is saved in view for display
            viewInstance.getImageBitmap(new OnSaveBitmap() {
                @Override
                public void onBitmapReady(Bitmap saveBitmap) {
                    try {
                        // Turning a null bitmap into an exception routes it to the same reject
                        // call as a failed write.
                        if(saveBitmap == null) throw new Exception("error saveEditedImage:getImageBitmap");
                        // JPEG quality 80, the same value the overlay path uses.
                        int compression = 80;
                        STImageManipulator.saveBitmapToFile(saveBitmap, imagePath, compression);
                        promise.resolve(null);
                    } catch (Exception e) {
                        promise.reject("saveAsFile.saveBitmapToFile", e);
                    }
                }
                @Override
                public void onFailure(Exception e) {
                    promise.reject("saveEditedImage.failure", e);
                }
            });
        }
    }

    private void saveScreenContentAsFile(final String path, final SafePromise promise) {

        // The result type is Exception: null means the file was written and closed, and anything
        // else is the error to reject with.
        AsyncTask<String, String, Exception> asyncTask = new AsyncTask<String, String, Exception>() {

            // The editor area as drawn when saving starts; only this copy reaches the worker.
            private Bitmap capture;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // editor_image is made visible so it appears in the captured drawing.
                // onPostExecute sets it back to INVISIBLE.
                View v = viewInstance.findViewById(R.id.editor_image);
                v.setVisibility(View.VISIBLE);
                v = viewInstance.findViewById(R.id.editor_wrapper);
                // Disabling first discards any cached drawing, so the cache built next reflects
                // the current overlays rather than an older frame.
                v.setDrawingCacheEnabled(false);
                // The view is drawn here, on the main thread, and the cache copied and released
                // at once, so the worker never touches the view.
                v.setDrawingCacheEnabled(true);
                Bitmap cache = v.getDrawingCache();
                // getDrawingCache can return null, for example for a view with zero size. The copy
                // is taken because the cache bitmap is released once the cache is disabled on the
                // next line.
                capture = cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false);
                v.setDrawingCacheEnabled(false);
            }

            @Override
            protected Exception doInBackground(String... strings) {
                int compression = 80;
                // path comes from the enclosing method, not from doInBackground's arguments, which
                // are never passed.
                File file = new File(path);

                FileOutputStream fos = null;
                try {
                    // append is false, so an existing file at path is overwritten from the start.
                    fos = new FileOutputStream(file, false);
                    // A capture that could not be made (null) fails here and is reported.
                    // JPEG quality runs from 0 to 100. The value 80 matches the no-overlay path.
                    capture.compress(Bitmap.CompressFormat.JPEG, compression, fos);
                    fos.flush();
                } catch (Exception e) {
                    // the original error is reported, a failing close is ignored
                    try {
                        // If the stream constructor itself failed, fos is still null. The
                        // NullPointerException from close is then swallowed, and the constructor's
                        // exception is returned.
                        fos.close();
                    } catch (Throwable closeError) {
                    }
                    return e;
                } catch (Throwable t) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        return e;
                    }
                    throw t;
                }
                // Success path: the stream is closed. A failing close is reported as the error
                // even though the JPEG was already written.
                try {
                    fos.close();
                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                // Runs on the main thread and undoes the visibility change from onPreExecute
                // before the promise is settled.
                if(viewInstance != null) {
                    View v = viewInstance.findViewById(R.id.editor_image);
                    v.setVisibility(View.INVISIBLE);
                }
                super.onPostExecute(e);
                if(e != null) {
                    promise.reject("SaveEditedImage.onPostExecute", e);
                } else {
                    promise.resolve(null);
                }
            }
        };
        // Started with no arguments, since every input the task needs is captured from the
        // enclosing method.
        asyncTask.execute();
    }

    /**
     * add text from view to canvas
     * @param text string text
     */
    public void addText(String text) {
        viewInstance.addText(text);
    }

    /**
     * add caption from view to canvas
     * @param text string text
     */
    public void addCaption(String text) {
        viewInstance.addCaption(text);
    }

    /**
     * add sticker from view to canvas
     * @param stickerSource string uri
     */
    public void addSticker(String stickerSource) {
        viewInstance.addSticker(stickerSource);
    }

    /**
     * Undo texts
     */
    public void discardTextChanges() {
        viewInstance.clearAllText();
    }

    /**
     * Undo stickers
     */
    public void discardStickerChanges() {
        viewInstance.clearAllImages();
    }

    /**
     * Remove most recent text
     */
    public void removeLastText() {
        viewInstance.removeLastText();
    }

    /**
     * Remove most recent sticker
     */
    public void removeLastSticker() {
        viewInstance.removeLastSticker();
    }

    /**
     * are there any overlay changes
     */
    public boolean areThereOverlayChanges() {
        // Evaluated left to right and stops at the first true, so sticker state is checked only
        // when there are no strokes and no text.
        return (areThereDrawingChanges() || isThereAddedText() || areThereAddedStickers());
    }

    /**
     * are there any drawing changes
     */
    public boolean areThereDrawingChanges() {
        // Strokes live in the brush_drawing_view child, so the check is made on that view rather
        // than on the editor view itself.
        BrushDrawingView bv = viewInstance.findViewById(R.id.brush_drawing_view);
        return bv.hasChanges();
    }

    /**
     * is there any added text
     */
    public boolean isThereAddedText() {
        return viewInstance.isThereAddedText();
    }

    /**
     * are there any added stickers
     */
    public boolean areThereAddedStickers() {
       return viewInstance.areThereAddedStickers();
    }

    public void onUnmount() {
        // Unlike most imperative calls, this one tolerates a missing view and then does nothing.
        if(viewInstance != null) viewInstance.onUnmount();
    }

    @Override
    public String getName() {
        // React resolves the native component by this name, so it must match the name the JS side
        // registers.
        return REACT_CLASS;
    }

}
