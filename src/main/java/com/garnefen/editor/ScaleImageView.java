/*
 * Image view that sizes itself to its drawable's aspect ratio. It gives the limiting dimension the
 * full spec size and scales the other to match. It falls back to the standard ImageView
 * measurement when there is no drawable or when any step throws.
 */
package com.garnefen.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.garnefen.STImageManipulator;

public class ScaleImageView extends AppCompatImageView {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredWidth, measuredHeight;

        try {
            Drawable d = getDrawable();

            if (d == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // These are the drawable's own pixel sizes, and they set the ratio used to scale the
            // free dimension.
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();

            // Only the sizes are read and the spec modes are ignored, so an UNSPECIFIED spec's
            // size is treated as a hard limit.
            int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // The helper's answer alone decides which branch fills its spec size exactly.
            boolean widthConstraining = STImageManipulator.isWidthConstrainingDimension(dWidth, dHeight, specWidth, specHeight);

            if (widthConstraining) {
                measuredWidth = specWidth;
                // With a 300x200 drawable and a spec width of 500, the height is 200 × 1.6667 =
                // 333.33, plus 0.5 gives 333.83, truncated to 333.
                measuredHeight = (int) (dHeight * (((double) specWidth) / ((double) dWidth)) + 0.5); // Rounding to nearest integer.
            } else {
                measuredHeight = specHeight;
                measuredWidth = (int) (dWidth * (((double) specHeight) / ((double) dHeight)) + 0.5); // Rounding to nearest integer.
            }
        }
        catch (Exception e) {
            // If the drawable or the helper throws, the normal measurement is used instead of a
            // half-computed size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        try {
            setMeasuredDimension(measuredWidth, measuredHeight);
        } catch (Exception e) {
            // A second fallback, so that onMeasure still records a measured size when setting the
            // computed one fails.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
