/*
 * These tests use the recolor view's manager to check that src accepts file URIs, raw base64 and
 * data URIs, and that failures are sent as error events. They also check that angle turns the hue
 * and saturation fades it until each prop is cleared. Each check applies one prop, idles the main
 * looper, draws the view into a bitmap and samples the centre pixel.
 */
package com.garnefen.recolor;

import static com.garnefen.AppTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import com.garnefen.AppTestSupport;
import com.garnefen.MainActivity;
import com.garnefen.STImageManipulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecolorImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_MAIN)).get();
    private final ReactRecolorImageManager manager = (ReactRecolorImageManager)
            AppTestSupport.instanceManager(activity).createViewManager("RCTRecolorImageView");
    private final RecolorImageView view = manager.createViewInstance(AppTestSupport.themedContext(activity));

    /**
     * The view must already be laid out with a non-zero size, since createBitmap rejects a zero
     * width or height.
     */
    private int drawnCentre(String prop, Object value) {
        manager.updateProperties(view, Collections.singletonMap(prop, value));
        AppTestSupport.idle();
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Treats a pixel as grey when red, green and blue differ pairwise by less than 8.
     */
    private static boolean grey(int pixel) {
        return Math.abs(Color.red(pixel) - Color.green(pixel)) < 8 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8;
    }

    @Test
    public void srcShowsFilesBase64AndDataUrisOrSendsTheError() throws Exception {
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        String red = STImageManipulator.buildBase64FromBitmap(AppTestSupport.solid(50, 50, Color.RED));
        String blue = "file://" + AppTestSupport.jpegFile(AppTestSupport.solid(50, 50, Color.BLUE), folder.getRoot()).getPath();

        // Blue and red alternate so each check proves the source actually changed.
        assertTrue(Color.blue(drawnCentre("src", blue)) > 200);
        assertTrue(Color.red(drawnCentre("src", red)) > 200);
        assertTrue(Color.blue(drawnCentre("src", blue)) > 200);
        assertTrue(Color.red(drawnCentre("src", "data:image/jpeg;base64," + red)) > 200);

        // A missing file raises a handleNativeError event naming the failing method.
        manager.updateProperties(view, Collections.singletonMap("src", "file://" + folder.getRoot() + "/missing.jpg"));
        assertEquals("RecolorImageView.java:setSource", events("handleNativeError").get(0).getString("extraText"));
    }

    @Test
    public void angleTurnsTheHueAndSaturationFadesItUntilRemoved() {
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        drawnCentre("src", STImageManipulator.buildBase64FromBitmap(AppTestSupport.solid(50, 50, Color.RED)));

        // A 180-degree hue turn moves red to cyan: low red, with high green and blue.
        int turned = drawnCentre("angle", 180f);
        assertTrue(Color.red(turned) < 60 && Color.green(turned) > 100 && Color.blue(turned) > 100);

        // The angle is cleared first so that the saturation check sees only saturation.
        drawnCentre("angle", null);
        assertTrue(grey(drawnCentre("saturation", 0f)));

        // Clearing saturation brings back the original red.
        int restored = drawnCentre("saturation", null);
        assertTrue(Color.red(restored) > 200 && Color.green(restored) < 40 && Color.blue(restored) < 40);
    }
}
