/*
 * Hosts a photo editor: the view inflates a layout holding an image view, a filter view and a
 * wrapper where AddedViews places text and sticker overlays. Filter requests arrive as string mode
 * names with 0–100 intensities. They are turned into PhotoFilter values and scaled intensities,
 * stored in a history with at most one entry per filter type, and then sent to ImageFilterView.
 * When the edited filter type differs from the last one rendered, the whole history is resent;
 * otherwise only the edited effect is. A Choreographer callback lays out the children on every
 * frame until onUnmount removes it.
 */
package com.garnefen.editor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.facebook.react.bridge.ReactContext;
import com.garnefen.R;
import com.garnefen.STImageManipulator;
import com.garnefen.utils.DeviceEventUtils;

import java.util.ArrayList;

/**
 * This ViewGroup Class help us to maintain the relationship to add text and stickers above a photo
 *
 */

public class GarnefenEditorView extends FrameLayout {

    /**
     * Shared by every instance and holds the most recently posted frame callback, so creating a
     * new editor view cancels the previous view's layout loop before starting its own.
     */
    private static Choreographer.FrameCallback fallbackHackFrameCallback;
    private ReactContext context;
    private AddedViews addedViews;
    private String mode = "initial";

    /**
     * Filter type rendered last, null until the first render; renderFilterViewWithActiveEffect
     * compares against it to choose a full refresh or a single-effect update.
     */
    private PhotoFilter lastFilterApplied = null;
    /**
     * Ordered effect history holding at most one entry per filter type: updateFilterEffectsHistory
     * replaces an existing entry in place or appends, and removeFilterEffectFromHistory drops
     * every match.
     */
    private ArrayList<EffectDescription> effectsDescriptionHistory;
    private ArrayList<String> relevantFilterEffectsModes;

    /**
     * This instance's own callback, kept so removeLayoutHack can unregister it; null once removed.
     */
    private Choreographer.FrameCallback frameCallback = null;

    public GarnefenEditorView(ReactContext context) {
        super(context);
        this.context = context;
        this.effectsDescriptionHistory = new ArrayList<>();
        this.relevantFilterEffectsModes = new ArrayList<String>(3);
        this.relevantFilterEffectsModes.add("adjustments");
        this.relevantFilterEffectsModes.add("filterEffects");
        this.relevantFilterEffectsModes.add("reshapeEffects");
        // init must run before any public text or sticker method, since they all dereference the
        // addedViews it creates.
        init(null);
        setupLayoutHack();
    }


    private void init(AttributeSet set) {
        // Inflating with this view as root attaches the layout as a child, so the findViewById
        // lookups below resolve inside it.
        View view = inflate(context, R.layout.editor_garnefen, this);

        RelativeLayout editorWrapper = view.findViewById(R.id.editor_wrapper);

        addedViews = new AddedViews(context, editorWrapper);
    }

    /**
     * Measures and lays out the children on every frame, so that they are
     * laid out even when the regular layout pass does not reach this view.
     */
    private void setupLayoutHack() {

        // Cancels the callback of whichever editor view registered last; that view's own
        // frameCallback field is left as it was.
        if (fallbackHackFrameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(fallbackHackFrameCallback);
        }
        frameCallback =
                new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long l) {
                        manuallyLayoutChildren();
                        getViewTreeObserver().dispatchOnGlobalLayout();
                        // Reposting from inside doFrame keeps the loop running on every frame
                        // until the callback is removed from the Choreographer.
                        Choreographer.getInstance().postFrameCallback(this);
                    }
                };
        fallbackHackFrameCallback = frameCallback;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void removeLayoutHack() {
        if (frameCallback != null) {
            // The shared reference is cleared only if it still points at this view's callback, so
            // a newer view's registration is not lost.
            if (fallbackHackFrameCallback == frameCallback)
                fallbackHackFrameCallback = null;
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            frameCallback = null;
        }
    }

    private void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // Each child gets exactly this view's last measured size and is placed at the
            // top-left; before the first measure pass that size is 0x0.
            child.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public void setTextColor(@ColorInt int colorInt) {
        addedViews.setTextColor(colorInt);
    }

    public void addText(String text) {
        addedViews.addText(text);
    }

    public void addCaption(String caption) {
        addedViews.addCaption(caption);
    }

    public void addSticker(String sticker) {
        addedViews.addImage(sticker);
    }

    public boolean isThereAddedText() {
        return addedViews.hasAddedText();
    }

    public boolean areThereAddedStickers() {
        return addedViews.hasAddedImages();
    }

    public void removeLastText() {
        addedViews.textUndo();
    }

    public void removeLastSticker() {
        addedViews.imageUndo();
    }

    public void clearAllText() {
        addedViews.clearAllTextViews();
    }

    public void clearAllImages() {
        addedViews.clearAllImageViews();
    }

    private Bitmap loadBitmapFromSrc(String src) throws Exception {
        if (src.startsWith("content://")) {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(src));
        } else {
            String sourceWithoutPrefix = src.startsWith("file://") ? src.substring("file://".length()) : src;
            return STImageManipulator.decodeFile(sourceWithoutPrefix, 99999, 99999);
        }
    }

    public void setSource(String src) {
        // A null source is ignored and the current image is kept.
        if (src == null) {
            return;
        }
        try {
            // If loading throws, neither view is touched and the error is reported. On success the
            // same Bitmap is shown in both views, and only the filter view's filters are cleared;
            // the effect history here is kept.
            Bitmap nativeBitmap = loadBitmapFromSrc(src);
            ImageFilterView imageFilterView = findViewById(R.id.editor_filter_image);
            imageFilterView.clearFilters();
            imageFilterView.setSourceBitmap(nativeBitmap);
            ImageView imageView = findViewById(R.id.editor_image);
            imageView.setImageBitmap(nativeBitmap);
        } catch (Exception e) {
            DeviceEventUtils.handleError(context, e.getMessage(), "GarnefenEditorView.java:setSource");
        }
    }

    public void setMode(String mode) {
        // Text and sticker modes exclude each other, and any other mode, null included, turns
        // both off.
        addedViews.setAddTextMode("text".equals(mode));
        addedViews.setStickerMode("stickers".equals(mode));
        this.mode = mode;
    }

    /**
     * Scales the raw intensity for the named filter, then stores and renders it like any other
     * change.
     */
    public void setFilterEffectChange(String effectMode, int intensity) {
        EffectDescription effectDescription = buildEffectDescriptionForFilterMode(effectMode, intensity);
        setFilterEffect(effectDescription);
    }

    public void setFilterEffectChange(String effectMode, boolean isActive) {
        PhotoFilter photoFilterMode = jsToJavaFilterMode(effectMode);

        // Turning a filter off drops every history entry of that type. Turning it on replaces any
        // existing entry with one at the default intensity.
        if (!isActive) {
            removeFilterEffect(photoFilterMode);
        } else {
            // force default intensity
            EffectDescription effectDescription = new EffectDescription(photoFilterMode);
            setFilterEffect(effectDescription);
        }
    }

    public void removeFilterEffect(String filterMode) {
        // Unknown names map to PhotoFilter.NONE, so removal then only affects NONE entries.
        PhotoFilter photoFilterMode = jsToJavaFilterMode(filterMode);
        removeFilterEffect(photoFilterMode);
    }

    private void removeFilterEffect(PhotoFilter photoFilterMode) {
        // The history must change before rendering, because the render step reads the history.
        removeFilterEffectFromHistory(photoFilterMode);
        renderFilterViewWithActiveEffect(photoFilterMode);
    }

    private void setFilterEffect(EffectDescription effectDescription) {
        updateFilterEffectsHistory(effectDescription);
        renderFilterViewWithActiveEffect(effectDescription.getEffectType());
    }


    private EffectDescription getEffectDescriptionFor(PhotoFilter photoFilterMode) {
        // Returns the first match; by the history's invariant there is at most one.
        for (EffectDescription effectDescription : this.effectsDescriptionHistory) {
            if (effectDescription.getEffectType() == photoFilterMode) {
                return effectDescription;
            }
        }
        return null;
    }

    private void renderFilterViewWithActiveEffect(PhotoFilter photoFilterMode) {
        ImageFilterView imageFilterView;

        // Example: two brightness changes in a row send only the brightness entry on the second
        // call. A switch to contrast resends the whole history, split into contrast and the rest.
        if (lastFilterApplied == null || lastFilterApplied != photoFilterMode) {
            // if we changed between filter groups
            // we refresh every effect applied
            // so there is no need to set elements on our collection
            setupAllFilterEffects(photoFilterMode);
        } else {
            // if we are on the same group of effects
            // we just update the current effect modified
            imageFilterView = findViewById(R.id.editor_filter_image);
            EffectDescription effectDescription = getEffectDescriptionFor(photoFilterMode);
            ArrayList<EffectDescription> activeEffects = new ArrayList<EffectDescription>(1);
            // After the edited effect is removed, no entry is found and an empty list is sent.
            if (effectDescription != null)
                activeEffects.add(effectDescription);

            imageFilterView.setFilterEffects(activeEffects);
        }
        lastFilterApplied = photoFilterMode;
    }

    private float mapTo(int currentValue, int lowerBound, int upperBound, float minValue, float maxValue) {
        // Clamps the value into [lowerBound, upperBound] and interpolates linearly, e.g. 50 on
        // 0..100 to -1..1 gives 0.5 * 2 - 1 = 0. The bounds must differ.
        float percentage = ((float) (Math.min(Math.max(currentValue, lowerBound), upperBound) - lowerBound) / (upperBound - lowerBound));
        float range = maxValue - minValue;
        return minValue + (percentage * range);
    }


    private float mapTo(int currentValue, float minValue, float maxValue) {
        int lowerBound = 0;
        int upperBound = 100;
        return mapTo(currentValue, lowerBound, upperBound, minValue, maxValue);
    }

    /**
     * Piecewise linear over ascending stages: picks the first segment whose upper stage is at or
     * above the value, and anything past the second-to-last stage uses the last segment. For
     * stages {0,50,100} and values {0.2,1,5}, 25 gives 0.6 and 75 gives 3.0. At least two stages
     * are needed.
     */
    private float mapTo(int currentValue, int[] stages, float[] correspondingValues) {
        int index = 1;
        while (index < stages.length - 1) {
            if (currentValue <= stages[index]) {
                return mapTo(
                        currentValue,
                        stages[index - 1],
                        stages[index],
                        correspondingValues[index - 1],
                        correspondingValues[index]
                );
            }
            index++;
        }
        return mapTo(
                currentValue,
                stages[index - 1],
                stages[index],
                correspondingValues[index - 1],
                correspondingValues[index]
        );
    }

    private float mapTo(int currentValue, float[] stagesValues) {
        int numberOfStages = stagesValues.length;
        int[] equalyDistributedStages = new int[numberOfStages];

        // Integer division spreads the stages over 0..100: three values give 0, 50, 100 and four
        // give 0, 33, 66, 100. At least two values are needed, or this divides by zero.
        for (int i = 0; i < numberOfStages; i++)
            equalyDistributedStages[i] = i * 100 / (numberOfStages - 1);

        return mapTo(
                currentValue,
                equalyDistributedStages,
                stagesValues
        );
    }

    private int mapTo(int currentValue, int lowerBound, int upperBound, int minValue, int maxValue) {
        float percentage = (float) (Math.min(Math.max(currentValue, lowerBound), upperBound) - lowerBound) / (upperBound - lowerBound);
        float range = maxValue - minValue;
        // The cast truncates toward zero, e.g. 50 on 0..100 to 0..255 gives 127.5 and returns 127.
        return (int) (minValue + (percentage * range));
    }

    private int mapTo(int currentValue, int minValue, int maxValue) {
        int lowerBound = 0;
        int upperBound = 100;

        return mapTo(currentValue, lowerBound, upperBound, minValue, maxValue);
    }

    private PhotoFilter jsToJavaFilterMode(String filterMode) {

        // Matching is exact and case-sensitive; any unlisted name returns NONE, and a null name
        // throws NullPointerException here.
        if (filterMode.equals("brightness")) {
            return PhotoFilter.BRIGHTNESS;
        } else if (filterMode.equals("autoFix")) {
            return PhotoFilter.AUTO_FIX;
        } else if (filterMode.equals("blackWhite")) {
            return PhotoFilter.BLACK_WHITE;
        } else if (filterMode.equals("contrast")) {
            return PhotoFilter.CONTRAST;
        } else if (filterMode.equals("crossProcess")) {
            return PhotoFilter.CROSS_PROCESS;
        } else if (filterMode.equals("documentary")) {
            return PhotoFilter.DOCUMENTARY;
        } else if (filterMode.equals("duoTone")) {
            return PhotoFilter.DUO_TONE;
        } else if (filterMode.equals("fillLight")) {
            return PhotoFilter.FILL_LIGHT;
        } else if (filterMode.equals("fishEye")) {
            return PhotoFilter.FISH_EYE;
        } else if (filterMode.equals("grain")) {
            return PhotoFilter.GRAIN;
        } else if (filterMode.equals("grayscale")) {
            return PhotoFilter.GRAY_SCALE;
        } else if (filterMode.equals("lomoish")) {
            return PhotoFilter.LOMOISH;
        } else if (filterMode.equals("negative")) {
            return PhotoFilter.NEGATIVE;
        } else if (filterMode.equals("posterize")) {
            return PhotoFilter.POSTERIZE;
        } else if (filterMode.equals("saturate")) {
            return PhotoFilter.SATURATE;
        } else if (filterMode.equals("sepia")) {
            return PhotoFilter.SEPIA;
        } else if (filterMode.equals("sharpen")) {
            return PhotoFilter.SHARPEN;
        } else if (filterMode.equals("temperature")) {
            return PhotoFilter.TEMPERATURE;
        } else if (filterMode.equals("tint")) {
            return PhotoFilter.TINT;
        } else if (filterMode.equals("vignette")) {
            return PhotoFilter.VIGNETTE;
        } else if (filterMode.equals("rotate")) {
            return PhotoFilter.ROTATE;
        } else if (filterMode.equals("flipHorizontal")) {
            return PhotoFilter.FLIP_HORIZONTAL;
        } else if (filterMode.equals("flipVertical")) {
            return PhotoFilter.FLIP_VERTICAL;
        }
        return PhotoFilter.NONE;
    }

    private EffectDescription buildEffectDescriptionForFilterMode(String filterMode, int effectIntensity) {

        final PhotoFilter photoFilterMode = jsToJavaFilterMode(filterMode);

        // Starts as the raw intensity, so rotate keeps its unscaled value as a float.
        float floatEffectIntensity = effectIntensity;


        if (filterMode.equals("brightness")) {
            // Three evenly spaced stages map 0 to 0.2, 50 to 1.0 and 100 to 5.0, so the slider
            // midpoint gives the factor 1.0.
            float[] stageValues = {0.2f, 1.0f, 5.0f};
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    stageValues
            );
        } else if (filterMode.equals("autoFix")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("blackWhite")) {
            float minScale = -0.95f;
            float maxScale = 0.95f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("contrast")) {
            float[] stageValues = {0.2f, 1.0f, 5.0f};
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    stageValues
            );
        } else if (filterMode.equals("fillLight")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("fishEye")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("grain")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("saturate")) {
            // Symmetric range, e.g. intensity 30 gives 0.3 * 2 - 1 = -0.4.
            float minScale = -1.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("sharpen")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("temperature")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (filterMode.equals("vignette")) {
            float minScale = 0.0f;
            float maxScale = 1.0f;
            floatEffectIntensity = mapTo(
                    effectIntensity,
                    minScale,
                    maxScale
            );
        } else if (!filterMode.equals("rotate")) {
            // Filters not listed above keep the raw integer intensity and use the integer
            // constructor. Rotate keeps its angle as a float, which initEffect rounds.
            return new EffectDescription(photoFilterMode, effectIntensity);
        }
        return new EffectDescription(photoFilterMode, floatEffectIntensity);
    }

    // Splits the history into the effect being edited and all the other effects
    private void setupAllFilterEffects(PhotoFilter photoFilterMode) {
        // Both lists keep history order, and the active list holds at most one entry, the one for
        // the filter being edited.
        final ArrayList<EffectDescription> newEffectsHistory = new ArrayList<>(this.effectsDescriptionHistory.size());
        ArrayList<EffectDescription> activeEffectsHistory = new ArrayList<>(1);
        ImageFilterView imageFilterView = null;

        for (EffectDescription effectDescription : this.effectsDescriptionHistory) {
            if (effectDescription.getEffectType() == photoFilterMode) {
                activeEffectsHistory.add(effectDescription);
            } else {
                newEffectsHistory.add(effectDescription);
            }
        }
        imageFilterView = findViewById(R.id.editor_filter_image);
        imageFilterView.setFilterEffects(activeEffectsHistory, newEffectsHistory);
    }

    private void updateFilterEffectsHistory(EffectDescription effectDescription) {
        // Replacing in place keeps an effect's position in the order. Example: in [brightness,
        // contrast], a brightness update stays first, while a new sepia entry is appended at the
        // end.
        int indexOfEffectToChange = -1;
        for (int i = 0; i < this.effectsDescriptionHistory.size(); i++) {
            if (this.effectsDescriptionHistory.get(i).getEffectType() == effectDescription.getEffectType()) {
                indexOfEffectToChange = i;
                break;
            }
        }
        if (indexOfEffectToChange != -1) {
            this.effectsDescriptionHistory.set(indexOfEffectToChange, effectDescription);
        } else {
            this.effectsDescriptionHistory.add(effectDescription);
        }
    }

    private void removeFilterEffectFromHistory(PhotoFilter photoFilterMode) {
        // Iterating backwards means removing index i never shifts an element that is still to be
        // visited.
        for (int i = this.effectsDescriptionHistory.size() - 1; i >= 0; i--) {
            if (this.effectsDescriptionHistory.get(i).getEffectType() == photoFilterMode) {
                this.effectsDescriptionHistory.remove(i);
            }
        }
    }

    public void applyFilterEffects(final OnSaveBitmap onSaveBitmap) {
        ImageFilterView imageFilterView = findViewById(R.id.editor_filter_image);


        // On success the filtered bitmap replaces the editor image before the caller is told.
        // Failures are forwarded unchanged.
        imageFilterView.applyFilterEffectsToSourceBitmap(new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {

                ImageView editorImageView = findViewById(R.id.editor_image);
                editorImageView.setImageBitmap(bitmap);

                onSaveBitmap.onBitmapReady(bitmap);
            }

            @Override
            public void onFailure(Exception e) {
                onSaveBitmap.onFailure(e);
            }
        });

    }

    public void getImageBitmap(final OnSaveBitmap onSaveBitmap) {
        ImageFilterView imageFilterView = findViewById(R.id.editor_filter_image);
        // Passes the caller's callback straight through; unlike applyFilterEffects, the editor
        // image is not updated.
        imageFilterView.getTextureAsBitmap(onSaveBitmap);
    }

    public void onUnmount() {
        // The layout loop is stopped first, so it ends even when the filter view cannot be found.
        removeLayoutHack();
        ImageFilterView imageFilterView = findViewById(R.id.editor_filter_image);
        if (imageFilterView == null) {
            return;
        }
        imageFilterView.onUnmount();
    }
}
