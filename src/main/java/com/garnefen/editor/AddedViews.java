package com.garnefen.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.garnefen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the floating texts, caption and stickers layered over parentView. Texts and images are
 * tracked in separate lists, so each undo removes the most recent view of its own kind.
 */
public class AddedViews {
    private Context context;
    private RelativeLayout parentView;

    //added views
    private List<View> addedTextViews;
    private List<View> addedImageViews;

    @Nullable
    private TextView captionView = null;

    @ColorInt
    private int selectedColor = Color.BLACK;

    private MultiTouchListener floatingTextTouchListener;
    private MultiTouchListener captionTouchListener;
    private MultiTouchListener stickerTouchListener;

    public AddedViews(Context context, RelativeLayout parentView) {
        this.context = context;
        this.parentView = parentView;

        this.addedTextViews = new ArrayList<>();
        this.addedImageViews = new ArrayList<>();

        // Text and stickers get separate listeners so setAddTextMode and setStickerMode can toggle
        // them independently. The caption's listener is built with TRANSLATE_Y mode.
        floatingTextTouchListener = new MultiTouchListener(parentView);
        captionTouchListener = new MultiTouchListener(parentView, MultiTouchListener.Mode.TRANSLATE_Y);
        stickerTouchListener = new MultiTouchListener(parentView);
    }

    /* Text Views */

    /**
     * Adds a floating text view to the layout.
     *
     * @param text Text to be written onto the view.
     */
    public void addText(@Nullable String text) {
        // Null and empty text add nothing.
        if (text != null && !text.equals("")) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(40);
            textView.setTextColor(selectedColor);
            textView.setGravity(Gravity.CENTER);
            // These limits come from the parent's current size, which is 0 before the parent has
            // been laid out.
            textView.setMaxWidth(this.parentView.getWidth());
            textView.setMaxHeight(this.parentView.getHeight());
            textView.setOnTouchListener(floatingTextTouchListener);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // TRUE switches on a rule like CENTER_IN_PARENT that takes no anchor view.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.parentView.addView(textView, params);

            addedTextViews.add(textView);
            // The newest view is raised above everything added earlier.
            textView.bringToFront();
        }
    }

    /**
     * Adds a caption view to the layout.
     * The caption is a text view on a semi-transparent black background.
     *
     * @param text Text to be written on the caption view.
     */
    public void addCaption(@Nullable String text) {
        // Only one caption exists at a time, so an existing one is removed before the new one is
        // made. If textUndo already removed it, viewUndo finds it in neither list and does
        // nothing.
        if (text != null && !text.equals("")) {
            if (captionView != null)
                viewUndo(captionView);
            captionView = new TextView(context);
            captionView.setText(text);
            captionView.setTextSize(20);
            captionView.setTextColor(Color.WHITE);
            captionView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            captionView.setGravity(Gravity.CENTER);
            // The caption starts one sixth of the parent height below centre, e.g. 200px for a
            // 1200px parent.
            captionView.setTranslationY(this.parentView.getHeight() / 6.0f);
            captionView.setMaxHeight(this.parentView.getHeight());
            captionView.setOnTouchListener(captionTouchListener);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    0, //width follows the left/right alignment rules below.
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.editor_image);
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.editor_image);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.parentView.addView(captionView, params);

            // The caption shares the text list, so textUndo and clearAllTextViews remove it too.
            addedTextViews.add(captionView);
            captionView.bringToFront();
        }
    }

    /* Image Views */

    /**
     * Helper function.
     *
     * @param dp Value in Density-independent Pixel unit.
     * @return Value in Pixel unit.
     */
    private int dp2px(int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 is 4.5,
        // giving 5px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Adds a sticker image to the layout.
     *
     * @param imageFileName Filename of the sticker image. Must exist in res/drawable.
     */
    public void addImage(String imageFileName) {
        //load image
        Resources resources = context.getResources();
        // The name is looked up as a drawable of package "com.garnefen". A name that isn't found
        // there gives id 0.
        Drawable drawable = ResourcesCompat.getDrawable(resources, resources.getIdentifier(
                imageFileName,
                "drawable",
                "com.garnefen"),
                null
        );

        //create a view for it
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(drawable);
        int sz = dp2px(200);
        //might be bigger than the parent view
        sz = Math.min(parentView.getWidth(), Math.min(parentView.getHeight(), sz));
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(sz, sz));
        //set listener for events
        imageView.setOnTouchListener(stickerTouchListener);

        //add it
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sz, sz);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.parentView.addView(imageView, params);

        addedImageViews.add(imageView);
        imageView.bringToFront();
    }

    /**
     * Changes whether interactions with text views are processed.
     */
    public void setAddTextMode(boolean active) {
        // Caption and floating text are always toggled together.
        floatingTextTouchListener.setActive(active);
        captionTouchListener.setActive(active);
    }

    /**
     * Changes whether interactions with image views are processed.
     */
    public void setStickerMode(boolean active) {
        stickerTouchListener.setActive(active);
    }

    /**
     * Sets default text color to be used while adding floating text views.
     *
     * @param color Color to be used as new default text color.
     */
    public void setTextColor(@ColorInt int color) {
        // Only texts added after this call use the new color. Captions are always white.
        this.selectedColor = color;
    }

    /**
     * Removes last added text view if there's any.
     */
    public void textUndo() {
        if (addedTextViews.size() > 0) {
            this.parentView.removeView(addedTextViews.remove(addedTextViews.size() - 1));
        }
    }

    /**
     * Removes last added image view if there's any.
     */
    public void imageUndo() {
        if (addedImageViews.size() > 0) {
            this.parentView.removeView(addedImageViews.remove(addedImageViews.size() - 1));
        }
    }

    /**
     * Helper method. Removes the given view.
     *
     * @param view Given view to be removed.
     */
    private void viewUndo(View view) {
        // The view is removed only if this class added it. Any other view is ignored.
        if (addedTextViews.contains(view)) {
            this.parentView.removeView(view);
            addedTextViews.remove(view);
        } else if (addedImageViews.contains(view)) {
            this.parentView.removeView(view);
            addedImageViews.remove(view);
        }
    }

    /**
     * Removes all added TextViews from canvas.
     */
    public void clearAllTextViews() {
        for (int i = 0; i < addedTextViews.size(); i++)
            this.parentView.removeView(addedTextViews.get(i));
        addedTextViews.clear();
    }

    /**
     * Removes all added ImageViews from canvas.
     */
    public void clearAllImageViews() {
        for (int i = 0; i < addedImageViews.size(); i++)
            this.parentView.removeView(addedImageViews.get(i));
        addedImageViews.clear();
    }

    /**
     * Returns whether there's been added text to the layout.
     *
     * @return Whether there's been added text to the layout
     */
    public boolean hasAddedText() {
        return addedTextViews.size() > 0;
    }

    /**
     * Returns whether there's been added image views to the layout.
     *
     * @return Whether there's been added image views to the layout
     */
    public boolean hasAddedImages() {
        return addedImageViews.size() > 0;
    }

}
