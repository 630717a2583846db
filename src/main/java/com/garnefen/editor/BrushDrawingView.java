/*
 * Collects finger strokes into a Path while brush mode is on, and commits each finished stroke
 * into an offscreen bitmap that onDraw paints underneath the live path. The bitmap and its Canvas
 * are created only in onSizeChanged, so clearAll and a finished stroke both need the view to have
 * been sized first. Brush settings are kept in fields and copied onto drawPaint by
 * applyBrushDrawingOptions, which every setter calls. A live stroke is drawn with SRC_OVER and
 * committed with finalXfermode; for the eraser preset that is CLEAR, so the stroke shows white
 * while dragging and removes pixels on release.
 */
package com.garnefen.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A view class to handle drawing on the related GLSurfaceView.
 */
public class BrushDrawingView extends View {

    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint, canvasPaint;
    //initial color
    @ColorInt
    private int selectedColor = Color.BLACK;
    //canvas
    private Canvas drawCanvas;
    //canvas bitmap
    private Bitmap canvasBitmap;
    //brush size
    private float brushSize = 10;
    //brush color
    private int color = selectedColor;
    //xfermode
    private PorterDuffXfermode ongoingXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    /**
     * Used only while a finished stroke is written into the bitmap; ongoingXfermode stays on
     * drawPaint the rest of the time.
     */
    private PorterDuffXfermode finalXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    //style
    private PathEffect pathEffect = null;
    private Paint.Style style = Paint.Style.STROKE;
    //draw mode
    private boolean brushDrawMode = false;
    private boolean hasChanges = false;
    /**
     * Set only by preset 0; while it is true, setBrushColor stores the new color without replacing
     * the white eraser color.
     */
    private boolean isErasing = false;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupBrushDrawing();
    }

    public BrushDrawingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupBrushDrawing();
    }

    void setupBrushDrawing() {
        this.drawPath = new Path();

        this.drawPaint = new Paint();

        canvasPaint = new Paint(Paint.DITHER_FLAG);
        applyBrushDrawingOptions();
    }

    private void applyBrushDrawingOptions() {
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setPathEffect(pathEffect);
        drawPaint.setStyle(style);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setXfermode(ongoingXfermode); //set initial mode.
        drawPaint.setColor(color);

    }

    /**
     * Colour, xfermode, path effect and style are reset before the switch, but brushSize is not,
     * so preset 5 or an unlisted number keeps the previous size; for example, preset 3 then preset
     * 5 gives a filled brush of size 30.
     */
    void setBrushPreset(int brushPreset) {
        isErasing = false;
        color = selectedColor;
        finalXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        pathEffect = null;
        style = Paint.Style.STROKE;

        switch (brushPreset) {
            case 0:
                isErasing = true;
                brushSize = 100;
                color = Color.WHITE;
                finalXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                break;
            case 1:
                brushSize = 5;
                break;
            case 2:
                brushSize = 10;
                break;
            case 3:
                brushSize = 30;
                break;
            case 4:
                brushSize = 10;
                // Dashes 20 px long with 30 px gaps, starting at phase 0.
                pathEffect = new DashPathEffect(new float[]{20, 30}, 0);
                break;
            case 5:
                // The area enclosed by the stroke's path is filled instead of outlined.
                style = Paint.Style.FILL;
                break;
        }

        applyBrushDrawingOptions();
    }

    /**
     * Turning the mode off neither hides the view nor changes the paint; it only makes
     * onTouchEvent ignore touches.
     */
    void setBrushDrawingMode(boolean brushDrawMode) {
        this.brushDrawMode = brushDrawMode;
        if (this.brushDrawMode) {
            this.setVisibility(View.VISIBLE);
            applyBrushDrawingOptions();
        }
    }

    void setBrushSize(float size) {
        this.brushSize = size;
        applyBrushDrawingOptions();
    }

    /**
     * selectedColor is kept even while erasing, so the next non-eraser preset restores it through
     * color = selectedColor.
     */
    void setBrushColor(@ColorInt int color) {
        this.selectedColor = color;
        if (!isErasing) {
            this.color = color;
            applyBrushDrawingOptions();
        }
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * Wipes only the committed bitmap; a stroke still in drawPath is left alone and stays visible.
     */
    void clearAll() {
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();

        hasChanges = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap is made on every size change, so strokes committed at the old size are
        // dropped.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //canvas class description says :
        //All drawing is done on a Canvas object, which ultimately draws
        //into a Surface object that is associated with a Window.

        //draw canvas bitmap and paths
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        // The live stroke goes over the committed bitmap, using ongoingXfermode.
        canvas.drawPath(drawPath, drawPaint);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // When the mode is off, the method returns false so the touch goes to the views behind
        // this one.
        if (brushDrawMode) {
            float touchX = event.getX();
            float touchY = event.getY();
            //respond to users touch event
            boolean needRedraw = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawPath.moveTo(touchX, touchY);
                    needRedraw = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    drawPath.lineTo(touchX, touchY);
                    needRedraw = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // The final mode is set only for the commit and then restored, so the next
                    // live stroke is drawn normally.
                    drawPaint.setXfermode(finalXfermode);
                    drawCanvas.drawPath(drawPath, drawPaint);
                    drawPaint.setXfermode(ongoingXfermode);
                    drawPath.reset();
                    needRedraw = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // An abandoned stroke is dropped, not committed with the next one.
                    drawPath.reset();
                    needRedraw = true;
                    break;
                default:
                    // Any other action, such as a second pointer going down, is not handled and
                    // leaves hasChanges as it was.
                    return false;
            }

            if (needRedraw) {
                // DOWN and CANCEL set this as well, even though they commit nothing; only clearAll
                // sets it back to false.
                hasChanges = true;
                invalidate();
                return true;
            }
        }
        return false;
    }


}
