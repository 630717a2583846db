package com.garnefen.editor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves an added text, caption or sticker with the fingers that touch it. One finger drags it, and
 * in the default mode two fingers also scale and rotate it about its centre. TRANSLATE_Y drags it
 * vertically only. Touch points are taken in the parent's coordinates, so they don't shift as the
 * view itself moves; the view's centre is kept inside the parent.
 */
class MultiTouchListener implements View.OnTouchListener {

    enum Mode {
        TRANSLATE_SCALE_ROTATE,
        TRANSLATE_Y
    }

    private final View parentView;
    private final Mode mode;
    private boolean active = false;
    // Parent coordinates of the first one or two pointers at the last event, or null between
    // gestures.
    private float[] lastPoints = null;

    MultiTouchListener(View parentView) {
        this(parentView, Mode.TRANSLATE_SCALE_ROTATE);
    }

    MultiTouchListener(View parentView, Mode mode) {
        this.parentView = parentView;
        this.mode = mode;
    }

    void setActive(boolean active) {
        this.active = active;
        lastPoints = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!active) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                lastPoints = pointsInParent(view, event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastPoints = pointsInParent(view, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                float[] points = pointsInParent(view, event, -1);
                if (lastPoints != null && lastPoints.length == points.length) {
                    move(view, lastPoints, points);
                }
                lastPoints = points;
                break;
            default:
                lastPoints = null;
                break;
        }
        return true;
    }

    private void move(View view, float[] from, float[] to) {
        int count = from.length / 2;
        float dx = 0, dy = 0;
        for (int i = 0; i < count; i++) {
            dx += (to[2 * i] - from[2 * i]) / count;
            dy += (to[2 * i + 1] - from[2 * i + 1]) / count;
        }
        if (mode != Mode.TRANSLATE_Y) {
            float centreX = view.getLeft() + view.getWidth() / 2f;
            view.setTranslationX(clamp(view.getTranslationX() + dx, -centreX, parentView.getWidth() - centreX));
        }
        float centreY = view.getTop() + view.getHeight() / 2f;
        view.setTranslationY(clamp(view.getTranslationY() + dy, -centreY, parentView.getHeight() - centreY));

        if (count == 2 && mode == Mode.TRANSLATE_SCALE_ROTATE) {
            float fromX = from[2] - from[0], fromY = from[3] - from[1];
            float toX = to[2] - to[0], toY = to[3] - to[1];
            float fromLength = (float) Math.hypot(fromX, fromY);
            if (fromLength > 0) {
                float scale = view.getScaleX() * (float) Math.hypot(toX, toY) / fromLength;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
            double turn = Math.atan2(toY, toX) - Math.atan2(fromY, fromX);
            view.setRotation(view.getRotation() + (float) Math.toDegrees(turn));
        }
    }

    /**
     * The first two pointers of the event, leaving out skipIndex, mapped from the view's own
     * coordinates to its parent's.
     */
    private static float[] pointsInParent(View view, MotionEvent event, int skipIndex) {
        int count = Math.min(2, event.getPointerCount() - (skipIndex >= 0 ? 1 : 0));
        float[] points = new float[2 * count];
        for (int i = 0, n = 0; n < count; i++) {
            if (i == skipIndex) continue;
            points[2 * n] = event.getX(i);
            points[2 * n + 1] = event.getY(i);
            n++;
        }
        view.getMatrix().mapPoints(points);
        for (int i = 0; i < count; i++) {
            points[2 * i] += view.getLeft();
            points[2 * i + 1] += view.getTop();
        }
        return points;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
