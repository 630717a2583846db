/*
 * These tests check how filter props become effect descriptions in the editor view's history, and
 * which lists reach the image filter view. Private fields are read by name through reflection, so
 * renaming those fields breaks the tests. The filter view takes new lists on its GL thread.
 * handed() first waits for that thread to run a marker event, then reads the field.
 */
package com.garnefen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.garnefen.AppTestSupport;
import com.garnefen.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FilterEffectsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EditorTestSupport editor = new EditorTestSupport();
    private final ImageFilterView filterView = editor.find(R.id.editor_filter_image);

    /**
     * Returns the view's private history list itself.
     */
    private List<EffectDescription> history() {
        return ReflectionHelpers.getField(editor.view, "effectsDescriptionHistory");
    }

    /**
     * Returns the first entry of the given type, or null when the type is absent, which makes a
     * later call on the result throw NullPointerException.
     */
    private EffectDescription effect(PhotoFilter type) {
        for (EffectDescription description : history()) {
            if (description.getEffectType() == type) return description;
        }
        return null;
    }

    private static List<PhotoFilter> types(List<EffectDescription> effects) {
        List<PhotoFilter> types = new ArrayList<>();
        for (EffectDescription description : effects) {
            types.add(description.getEffectType());
        }
        return types;
    }

    /** The effect list the filter view was last handed, once its GL thread has taken it. */
    private List<EffectDescription> handed(String field) throws InterruptedException {
        // Events on the GL thread run in queue order, so when this marker runs, lists queued
        // before it have been set. If it takes more than 5 seconds, the test fails.
        CountDownLatch taken = new CountDownLatch(1);
        filterView.queueEvent(taken::countDown);
        assertTrue(taken.await(5, TimeUnit.SECONDS));
        return ReflectionHelpers.getField(filterView, field);
    }

    @Test
    public void intensitiesMapToEffectParameters() {
        // Brightness and contrast run 0→0.2, 50→1.0, 100→5.0. Between 0 and 50 the value rises
        // 0.016 per step, so 25 gives 0.6; above 50 it rises 0.08 per step, so 75 gives 3.0.
        // Saturate spans -1 to 1, and rotate passes its degrees through unchanged.
        Object[][] cases = {
                {"brightness", PhotoFilter.BRIGHTNESS, 0, 0.2f}, {"brightness", PhotoFilter.BRIGHTNESS, 25, 0.6f},
                {"brightness", PhotoFilter.BRIGHTNESS, 50, 1.0f}, {"brightness", PhotoFilter.BRIGHTNESS, 75, 3.0f},
                {"brightness", PhotoFilter.BRIGHTNESS, 100, 5.0f}, {"contrast", PhotoFilter.CONTRAST, 0, 0.2f},
                {"contrast", PhotoFilter.CONTRAST, 50, 1.0f}, {"contrast", PhotoFilter.CONTRAST, 100, 5.0f},
                {"saturate", PhotoFilter.SATURATE, 0, -1.0f}, {"saturate", PhotoFilter.SATURATE, 100, 1.0f},
                {"blackWhite", PhotoFilter.BLACK_WHITE, 50, 0.0f}, {"vignette", PhotoFilter.VIGNETTE, 30, 0.3f},
                {"autoFix", PhotoFilter.AUTO_FIX, 150, 1.0f}, {"rotate", PhotoFilter.ROTATE, 90, 90.0f}};
        for (Object[] test : cases) {
            // Each case sets only its own prop, and earlier cases' effects stay in the history.
            editor.props(test[0], test[2]);
            assertEquals(test[0] + " " + test[2], (float) test[3], effect((PhotoFilter) test[1]).getFloatParameter(), 0.0001f);
        }
        // Hex colours without '#' become int colours.
        editor.props("tint", "FF0000", "duoTone", "0000FF");
        assertEquals(Color.RED, effect(PhotoFilter.TINT).getIntParameter());
        assertEquals(Color.BLUE, effect(PhotoFilter.DUO_TONE).getIntParameter());
    }

    @Test
    public void historyKeepsOneEntryPerTypeInFirstAppliedOrderUntilRemoved() {
        editor.props("brightness", 10);
        editor.props("sepia", true);
        editor.props("tint", "00FF00");
        // A second brightness value replaces the parameter in place and keeps the entry's first
        // position.
        editor.props("brightness", 100);
        editor.props("contrast", 40);
        assertEquals(List.of(PhotoFilter.BRIGHTNESS, PhotoFilter.SEPIA, PhotoFilter.TINT, PhotoFilter.CONTRAST), types(history()));
        assertEquals(5.0f, effect(PhotoFilter.BRIGHTNESS).getFloatParameter(), 0.0001f);

        // A null value or false removes the entry.
        editor.props("brightness", null);
        editor.props("tint", null);
        editor.props("sepia", false);
        assertEquals(List.of(PhotoFilter.CONTRAST), types(history()));
        // The test expects -9999 to remove contrast as well.
        editor.props("contrast", -9999);
        assertEquals(List.of(), types(history()));
    }

    @Test
    public void filterViewGetsTheEditedEffectApartFromTheOthers() throws Exception {
        // The most recently edited effect goes to the filter view alone, and every other effect
        // goes to the base list.
        editor.props("brightness", 60);
        editor.props("contrast", 70);
        assertEquals(List.of(PhotoFilter.CONTRAST), types(handed("effectsDescriptionList")));
        assertEquals(List.of(PhotoFilter.BRIGHTNESS), types(handed("baseEffectsDescriptionList")));

        editor.props("contrast", 100);
        assertEquals(5.0f, handed("effectsDescriptionList").get(0).getFloatParameter(), 0.0001f);
        assertEquals(List.of(PhotoFilter.BRIGHTNESS), types(handed("baseEffectsDescriptionList")));

        // Clearing the edited effect empties the edited list.
        editor.props("contrast", null);
        assertEquals(List.of(), types(handed("effectsDescriptionList")));

        // Flip becomes the edited effect, while brightness stays in the base list.
        editor.props("flipHorizontal", true);
        assertEquals(List.of(PhotoFilter.FLIP_HORIZONTAL), types(handed("effectsDescriptionList")));
        assertEquals(List.of(PhotoFilter.BRIGHTNESS), types(handed("baseEffectsDescriptionList")));
    }

    @Test
    public void aNewPictureStaysMarkedForItsBaseEffectsUntilDrawn() throws Exception {
        editor.props("src", AppTestSupport.jpegFile(AppTestSupport.solid(200, 100, Color.BLUE), folder.getRoot()).getPath());
        // Lists are handed after a new source, but with no frame drawn, the base texture stays
        // marked stale.
        editor.props("brightness", 60);
        handed("baseEffectsDescriptionList");
        assertTrue(ReflectionHelpers.<Boolean>getField(filterView, "isBaseTextureStale"));
    }
}
