/*
 * These tests drive the editor the way JavaScript does: props go through the view manager and
 * actions through the native module. They then check the view tree, drawn pixels, child
 * translations and promise results. Each test builds a fresh EditorTestSupport with a 400x300
 * editor view whose frames advance only with the clock. So after each action, the test runs
 * frames(), or drag(), which calls it, before checking anything. Touches are dispatched to the
 * wrapper layout, so drag coordinates are in the wrapper's space, and (200, 150) is its centre.
 */
package com.garnefen.editor;

import static com.garnefen.AppTestSupport.events;
import static com.garnefen.editor.EditorTestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnefen.AppTestSupport;
import com.garnefen.AppTestSupport.TestPromise;
import com.garnefen.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EditorTestSupport editor = new EditorTestSupport();
    /**
     * Field initializers run in order, so the support object has already laid out the view when
     * the wrapper is looked up.
     */
    private final RelativeLayout wrapper = editor.find(R.id.editor_wrapper);

    private String picture(int color) throws Exception {
        return AppTestSupport.jpegFile(AppTestSupport.solid(200, 100, color), folder.getRoot()).getPath();
    }

    /**
     * Hands a fresh promise to a module call, waits for it to settle and unboxes its value. A null
     * value would throw NullPointerException on unboxing, and a non-Boolean value would throw
     * ClassCastException.
     */
    private boolean resolved(java.util.function.Consumer<TestPromise> call) throws Exception {
        TestPromise promise = new TestPromise();
        call.accept(promise);
        return (Boolean) promise.await().value;
    }

    @Test
    public void srcShowsThePictureOrSendsTheError() throws Exception {
        editor.props("src", picture(Color.BLUE));
        // The bitmap keeps the file's 200x100 size even though the view is 400x300.
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.find(R.id.editor_image)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());

        editor.props("src", "file://" + new File(folder.getRoot(), "missing.jpg").getPath());
        // get(0) expects this error to be the first handleNativeError event recorded, and
        // extraText names the failing method.
        assertEquals("GarnefenEditorView.java:setSource", events("handleNativeError").get(0).getString("extraText"));
    }

    @Test
    public void brushDrawsStrokesUntilDiscarded() throws Exception {
        // Colours are passed as hex digits without a leading '#'.
        editor.props("mode", "brushDrawing", "brushPreset", 3, "brushColor", "00FF00");
        BrushDrawingView brush = editor.find(R.id.brush_drawing_view);
        assertEquals(View.VISIBLE, brush.getVisibility());

        // A horizontal stroke along y = 50, so (200, 50) lies on it and (200, 100), 50 px below,
        // stays transparent (0).
        drag(wrapper, 50, 50, 350, 50);
        assertTrue(resolved(editor.module::areThereDrawingChanges));
        // The canvas matches the 400x300 view, so stroke coordinates map one to one onto pixels.
        Bitmap drawn = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        brush.draw(new Canvas(drawn));
        assertEquals(Color.GREEN, drawn.getPixel(200, 50));
        assertEquals(0, drawn.getPixel(200, 100));

        editor.module.discardBrushDrawingChanges();
        EditorTestSupport.frames();
        assertFalse(resolved(editor.module::areThereDrawingChanges));

        // Clearing the mode turns brush input off, so this second stroke leaves no change to
        // report.
        editor.props("mode", null);
        drag(wrapper, 50, 100, 350, 100);
        assertFalse(resolved(editor.module::areThereDrawingChanges));
    }

    @Test
    public void textsAreAddedMovedInTextModeAndRemoved() throws Exception {
        editor.props("mode", "text", "textColor", "FF0000");
        int children = wrapper.getChildCount();
        editor.module.addText("first");
        // The empty string adds no view: three calls, yet only two new children.
        editor.module.addText("");
        editor.module.addText("second");
        EditorTestSupport.frames();
        assertEquals(children + 2, wrapper.getChildCount());
        // The newest text is the last child of the wrapper.
        TextView second = (TextView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        assertEquals(Color.RED, second.getCurrentTextColor());

        // The drag starts at the wrapper's centre, where the new text sits, and moves (+50, +40);
        // the text's translation follows by the same amounts.
        drag(wrapper, 200, 150, 250, 190);
        assertEquals(50, second.getTranslationX(), 0.5);
        assertEquals(40, second.getTranslationY(), 0.5);
        // Outside text mode, dragging the text leaves it where it was, so translationX stays at
        // 50.
        editor.props("mode", "stickers");
        drag(wrapper, 250, 190, 300, 190);
        assertEquals(50, second.getTranslationX(), 0.5);

        // Removing the last text leaves "first", so added text is still reported until
        // discardTextChanges clears them all.
        editor.module.removeLastText();
        EditorTestSupport.frames();
        assertEquals(children + 1, wrapper.getChildCount());
        assertTrue(resolved(editor.module::isThereAddedText));
        editor.module.discardTextChanges();
        EditorTestSupport.frames();
        assertFalse(resolved(editor.module::isThereAddedText));
        assertEquals(children, wrapper.getChildCount());
    }

    @Test
    public void captionIsOneAtATimeAndMovesVerticallyOnly() throws Exception {
        editor.props("src", picture(Color.BLUE), "mode", "text");
        // Adding a second caption replaces the first rather than stacking, so the child count
        // stays at 3.
        editor.module.addCaption("first");
        editor.module.addCaption("second");
        EditorTestSupport.frames();
        TextView caption = (TextView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        assertEquals("second", caption.getText().toString());
        assertEquals(3, wrapper.getChildCount());
        // The caption spans the full 400 px wrapper width and starts 50 px down.
        assertEquals(400, caption.getWidth());
        assertEquals(50, caption.getTranslationY(), 0.5);

        // getTop ignores translation, so the caption's 50 px offset is added to hit its drawn
        // centre.
        float centreY = caption.getTop() + caption.getHeight() / 2f + 50;
        // The drag moves (+60, +40), but only the vertical part applies: translationY goes from 50
        // to 90 and X stays 0.
        drag(wrapper, 200, centreY, 260, centreY + 40);
        assertEquals(0, caption.getTranslationX(), 0);
        assertEquals(90, caption.getTranslationY(), 0.5);
    }

    @Test
    public void stickersAreAddedMovedPinchedAndRemoved() throws Exception {
        editor.props("mode", "stickers");
        // The same sticker is added twice, so two sticker views exist.
        editor.module.addSticker("sticker1");
        editor.module.addSticker("sticker1");
        EditorTestSupport.frames();
        assertTrue(resolved(editor.module::areThereAddedStickers));
        ImageView sticker = (ImageView) wrapper.getChildAt(wrapper.getChildCount() - 1);
        assertNotNull(sticker.getDrawable());
        assertEquals(200, sticker.getWidth());

        // A drag from the centre by (-30, +10) moves the sticker by exactly that.
        drag(wrapper, 200, 150, 170, 160);
        assertEquals(-30, sticker.getTranslationX(), 0.5);
        assertEquals(10, sticker.getTranslationY(), 0.5);

        // Two fingers 100 px apart end 200 px apart and turned a quarter.
        long t = 0;
        // Pointer coordinates here are in the sticker's own space, since events go straight to the
        // sticker view.
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        sticker.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 150, 100));
        // The fingers go from (50,100)-(150,100) to (100,0)-(100,200): the distance grows from 100
        // to 200, giving scale 2, and the line between them turns from horizontal to vertical,
        // giving 90 degrees.
        sticker.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 0, 100, 200));
        assertEquals(2, sticker.getScaleX(), 0.01);
        assertEquals(90, sticker.getRotation(), 0.5);

        // One of the two stickers remains, so stickers are still reported until
        // discardStickerChanges.
        editor.module.removeLastSticker();
        EditorTestSupport.frames();
        assertTrue(resolved(editor.module::areThereAddedStickers));
        editor.module.discardStickerChanges();
        EditorTestSupport.frames();
        assertFalse(resolved(editor.module::areThereAddedStickers));
    }

    /**
     * Builds a two-pointer event with pointer ids 0 and 1, pressure and size 1, and zero meta,
     * button, device, edge, source and flag values.
     */
    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        return MotionEvent.obtain(0, 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void saveImageWithOverlaysWritesTheEditorArea() throws Exception {
        editor.props("src", picture(Color.BLUE), "mode", "stickers");
        editor.module.addSticker("sticker1");
        EditorTestSupport.frames();
        File saved = new File(folder.getRoot(), "saved.jpg");

        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test chooses when the file is
        // written.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        TestPromise promise = new TestPromise();
        editor.module.saveImage(saved.getPath(), promise);
        // Lets the main-thread part of saving run, which takes the editor area before any
        // background work.
        AppTestSupport.idle();
        // The editor area is taken when saving starts, not when the file is written.
        editor.manager.removeLastSticker();
        // The first collected task writes the JPEG.
        background.get(0).run();
        assertTrue(promise.await().settled);
        assertEquals(null, promise.error);

        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The saved image has the editor's 400 px width, not the picture's 200 px.
        assertEquals(400, image.getWidth());
        int picturePixel = image.getPixel(20, 150);
        // Colours are checked with ranges because JPEG compression shifts pixel values.
        assertTrue(Color.blue(picturePixel) > 200 && Color.red(picturePixel) < 50);
        // The centre pixel still shows the sticker removed above, because the area was captured
        // before the removal.
        int stickerPixel = image.getPixel(200, 150);
        assertTrue(Color.red(stickerPixel) > 200 && Color.green(stickerPixel) > 140 && Color.blue(stickerPixel) < 60);
        // The base image view is left invisible once saving has run.
        assertEquals(View.INVISIBLE, editor.find(R.id.editor_image).getVisibility());
    }

    @Test
    public void unmountStopsThePerFrameLayout() throws Exception {
        AtomicInteger layouts = new AtomicInteger();
        // Counts global layouts so the test can see whether the editor keeps requesting one each
        // frame.
        editor.view.getViewTreeObserver().addOnGlobalLayoutListener(layouts::incrementAndGet);
        EditorTestSupport.frames();
        assertTrue(layouts.get() > 2);

        editor.reactContext.setCurrentActivity(null);
        // The current activity is cleared first, matching a screen that has gone away.
        editor.module.onUnmount();
        EditorTestSupport.frames();
        // One round of frames after unmounting flushes layouts already posted; the count is taken
        // only after that.
        int afterUnmount = layouts.get();
        EditorTestSupport.frames();
        assertEquals(afterUnmount, layouts.get());
    }
}
