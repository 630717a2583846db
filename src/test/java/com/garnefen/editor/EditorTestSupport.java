package com.garnefen.editor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.garnefen.AppTestSupport;
import com.garnefen.MainActivity;

import org.robolectric.shadows.ShadowChoreographer;

import android.content.Intent;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The editor as JavaScript drives it: a view from the registered manager, on the activity's screen. */
class EditorTestSupport {

    final MainActivity activity = startPaced();
    final ReactContext reactContext = AppTestSupport.reactContext(activity);
    final ReactGarnefenEditorManager manager = (ReactGarnefenEditorManager)
            AppTestSupport.instanceManager(activity).createViewManager("RCTGarnefenEditorView");
    final GarnefenEditorModule module = (GarnefenEditorModule) reactContext.getNativeModule("RCTGarnefenEditorAPI");
    final GarnefenEditorView view = manager.createViewInstance(AppTestSupport.themedContext(activity));

    /** Frames come with the clock, as the editor posts a layout on every frame. */
    private static MainActivity startPaced() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        return AppTestSupport.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    EditorTestSupport() {
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        frames();
    }

    /** A few frames, one after another. */
    static void frames() {
        for (int i = 0; i < 5; i++) {
            AppTestSupport.idle();
        }
    }

    void props(Object... namesAndValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            props.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        manager.updateProperties(view, props);
        frames();
    }

    <T extends View> T find(int id) {
        return view.findViewById(id);
    }

    /** One finger from (x0, y0) to (x1, y1), in the coordinates of the view it is dispatched to. */
    static void drag(View target, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        frames();
    }
}
