/*
 * Tests STNativeUtils image and hashing methods through promises and callbacks as JavaScript would
 * call them, building inputs as solid bitmaps, JPEG files or Base64 through STImageManipulator and
 * decoding results the same way. Promise values are read directly where the test expects
 * settlement by the time the call returns and awaited otherwise; callbacks pass an error first and
 * a result second.
 */
package com.garnefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.garnefen.AppTestSupport.TestPromise;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class STNativeUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private STNativeUtils utils;

    @Before
    public void startApp() {
        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_MAIN)).get();
        utils = (STNativeUtils) AppTestSupport.reactContext(activity).getNativeModule("STNativeUtils");
    }

    private static String base64(Bitmap bitmap) {
        return STImageManipulator.buildBase64FromBitmap(bitmap);
    }

    private static Bitmap bitmap(String base64) {
        return STImageManipulator.buildBitmapFromBase64(base64);
    }

    /** The arguments of the callback's one call. */
    private static Object[] call(java.util.function.Consumer<Callback> method) {
        // The one-element array lets the lambda store the arguments; with no call the result is
        // null, and a second call would replace the first.
        Object[][] args = new Object[1][];
        method.accept(values -> args[0] = values);
        return args[0];
    }

    @Test
    public void calcModeHueGivesTheCentreOfTheMostFrequentHueBin() throws Exception {
        // Seventy rows are hue 202 and thirty rows pure red, hue 0, so hue 202 holds 7000 of 10000
        // pixels, and the expected 202 means its bin's centre falls on it.
        Bitmap picture = AppTestSupport.solid(100, 100, Color.HSVToColor(new float[]{202, 1, 1}));
        new Canvas(picture).drawRect(0, 0, 100, 30, paint(Color.RED));

        TestPromise promise = new TestPromise();
        utils.calcModeHueFromBase64(base64(picture), promise);
        // value is read without await, so the promise must be settled when the call returns.
        assertEquals(202, promise.value);
    }

    @Test
    public void imageFileDimensionsSwapForAnExifRotation() throws Exception {
        File file = AppTestSupport.jpegFile(AppTestSupport.solid(40, 30, Color.GRAY), folder.getRoot());
        TestPromise promise = new TestPromise();
        utils.getImageFileDimensions(file.getPath(), promise);
        // value prints as a JSON array of width then height.
        assertEquals("[40,30]", promise.value.toString());

        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        promise = new TestPromise();
        utils.getImageFileDimensions(file.getPath(), promise);
        // An EXIF rotation of 90 degrees swaps them without touching a pixel.
        assertEquals("[30,40]", promise.value.toString());
    }

    @Test
    public void applyColoringTurnsHueAndSaturation() throws Exception {
        String red = base64(AppTestSupport.solid(20, 20, Color.RED));

        TestPromise turned = new TestPromise();
        // Turning red's hue by 180 gives cyan, low red with high green and blue; saturation 0
        // gives a grey whose channels differ by less than 4.
        utils.applyColoring(red, 180, 1, turned);
        int pixel = bitmap((String) turned.value).getPixel(10, 10);
        assertTrue(Color.red(pixel) < 100 && Color.green(pixel) > 100 && Color.blue(pixel) > 100);

        TestPromise grey = new TestPromise();
        utils.applyColoring(red, 0, 0, grey);
        pixel = bitmap((String) grey.value).getPixel(10, 10);
        assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) < 4 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 4);
    }

    @Test
    public void resizeImageWithMaxPixelsShrinksOnlyLargerPictures() throws Exception {
        String path = AppTestSupport.jpegFile(AppTestSupport.solid(400, 300, Color.GREEN), folder.getRoot()).getPath();

        // The picture has 120000 pixels and both sides scale by the square root of max over that:
        // 20000 gives about 0.408, so 163.3 by 122.5 comes out as 163 by 122, and 30000 gives 0.5
        // for 200 by 150; 120000 is not exceeded, so the full size returns with wasResized false.
        for (Object[] expected : new Object[][]{{20000, 163, 122, true}, {30000, 200, 150, true}, {120000, 400, 300, false}}) {
            TestPromise promise = new TestPromise();
            utils.resizeImageWithMaxPixels(path, (Integer) expected[0], promise);
            JSONObject result = new JSONObject(promise.await().value.toString());
            assertEquals(expected[1], result.getInt("width"));
            assertEquals(expected[2], result.getInt("height"));
            assertEquals(expected[3], result.getBoolean("wasResized"));
            Bitmap resized = bitmap(result.getString("base64"));
            assertEquals(expected[1], resized.getWidth());
            assertEquals(expected[2], resized.getHeight());
        }

        TestPromise missing = new TestPromise();
        utils.resizeImageWithMaxPixels(new File(folder.getRoot(), "none.jpg").getPath(), 100, missing);
        // A missing file settles the promise with an error and no value.
        assertTrue(missing.await().settled && missing.error != null);
    }

    @Test
    public void addWatermarkPutsTheTierWatermarkBottomRight() throws Exception {
        Object[] result = call(callback -> utils.addWatermark(base64(AppTestSupport.solid(1200, 600, Color.WHITE)), callback));
        assertNull(result[0]);
        Bitmap marked = bitmap((String) result[1]);
        // On 1200 by 600 the watermark is red-toned at the far corner and ends before 1075,555; on
        // 900 by 450 it is green-toned and ends before 805,415.
        assertColor(Color.rgb(220, 30, 30), marked.getPixel(1195, 595));
        assertColor(Color.WHITE, marked.getPixel(1075, 555));

        marked = bitmap((String) call(callback -> utils.addWatermark(base64(AppTestSupport.solid(900, 450, Color.WHITE)), callback))[1]);
        assertColor(Color.rgb(30, 160, 60), marked.getPixel(895, 445));
        assertColor(Color.WHITE, marked.getPixel(805, 415));

        String small = base64(AppTestSupport.solid(560, 300, Color.WHITE));
        // A 560 by 300 picture comes back as the very same Base64 string, unmarked.
        assertArrayEquals(new Object[]{null, small}, call(callback -> utils.addWatermark(small, callback)));

        String notAPicture = Base64.encodeToString("no picture".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // Bytes that decode to no picture give an error string as the first argument.
        assertTrue(call(callback -> utils.addWatermark(notAPicture, callback))[0] instanceof String);
    }

    @Test
    public void mixInputOutputBlendsOrReportsTheBadInput() throws Exception {
        String red = base64(AppTestSupport.solid(20, 20, Color.RED));
        String blue = base64(AppTestSupport.solid(20, 20, Color.BLUE));

        Object[] result = call(callback -> utils.mixInputOutput(red, blue, 0.5, callback));
        int pixel = bitmap((String) result[1]).getPixel(10, 10);
        // Half red and half blue should land near 128 in both channels, within 8.
        assertEquals(128, Color.red(pixel), 8);
        assertEquals(128, Color.blue(pixel), 8);

        String notAPicture = Base64.encodeToString("text".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Each bad side reports which input failed, as a lone error argument with no result.
        assertArrayEquals(new Object[]{"MixInputOutput error: could not build input from b64"},
                call(callback -> utils.mixInputOutput(notAPicture, blue, 0.5, callback)));
        assertArrayEquals(new Object[]{"MixInputOutput error: could not build output from b64"},
                call(callback -> utils.mixInputOutput(red, notAPicture, 0.5, callback)));
    }

    @Test
    public void sha256Base64HashesTheDecodedBytes() throws Exception {
        TestPromise promise = new TestPromise();
        // The expected hash is of the decoded bytes, not of the Base64 text, as lowercase hex.
        utils.sha256Base64("YWJj", promise);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", promise.value);

        promise = new TestPromise();
        utils.sha256Base64("YWJjZ", promise);
        // Five characters leave an incomplete Base64 group, and the test expects the rejection
        // code to name the exception.
        assertEquals("sha256Base64 IllegalArgumentException", promise.code);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by 12 levels and alpha is not compared, which absorbs encoding
        // loss.
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }
}
