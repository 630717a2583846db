/*
 * Robolectric tests that start MainActivity with real intents, sensor events and layout passes,
 * then check the device events it sends to JavaScript through AppTestSupport.events. They cover
 * shared pictures and text, resume notifications, accelerometer orientation sectors and the
 * keyboard height, which a shadow view fakes by shrinking the visible window frame.
 */
package com.garnefen;

import static com.garnefen.AppTestSupport.events;
import static com.garnefen.AppTestSupport.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startSendsSharedPictureThenTextAndResume() throws Exception {
        // A 40 by 30 solid red JPEG is shared as a file URI in an ACTION_SEND intent.
        File picture = AppTestSupport.jpegFile(AppTestSupport.solid(40, 30, Color.RED), folder.getRoot());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));

        ActivityController<MainActivity> controller = AppTestSupport.start(share);

        // Right after start a dialog is showing and the React context already holds the
        // STNativeUtils module.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(reactContext(controller.get()).getNativeModule("STNativeUtils"));
        List<JSONObject> sent = events("sendIntentJsEvent");
        assertEquals(1, sent.size());
        // The picture arrives as Base64 JPEG in imageBase64; the red check allows for JPEG loss
        // instead of demanding 255.
        byte[] jpeg = Base64.decode(sent.get(0).getString("imageBase64"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, received.getWidth());
        assertEquals(30, received.getHeight());
        assertTrue(Color.red(received.getPixel(20, 15)) > 240);

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello"));
        // Shared text is sent as a second event of the same name, with the text itself in the
        // imageBase64 field.
        assertEquals("hello", events("sendIntentJsEvent").get(1).getString("imageBase64"));

        // The resume during start sends no activityOnResume; only a resume after a pause does, and
        // the pause hides the dialog.
        assertEquals(0, events("activityOnResume").size());
        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.resume();
        assertEquals(1, events("activityOnResume").size());
    }

    @Test
    public void orientationSendsSectorChangesOutsideTheHysteresis() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = org.robolectric.Shadows.shadowOf(
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        AppTestSupport.start(new Intent(Intent.ACTION_MAIN));

        for (int angle : new int[]{0, 60, 300, 90, 180, 270, -1, 10}) {
            // Each angle becomes gravity of 9.8 in the screen plane, x = -sin(angle) times 9.8 and
            // y = cos(angle) times 9.8, so 0 is upright and 90 a quarter turn; -1 marks a device
            // lying flat, with gravity all along z.
            float[] values = angle == -1 ? new float[]{0, 0, 9.8f} : new float[]{
                    (float) -Math.cos(Math.toRadians(90 - angle)) * 9.8f,
                    (float) Math.sin(Math.toRadians(90 - angle)) * 9.8f, 0};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(angle).setValues(values).build());
        }

        List<String> sent = new ArrayList<>();
        for (JSONObject params : events("onOrientationChanged")) {
            sent.add(params.getString("orientation"));
            // Auto-rotate is switched off in settings before start, so every event carries false.
            assertEquals(false, params.getBoolean("isAccelerometerRotationEnabled"));
        }
        // Six events for eight readings: 60 and 300, each sixty degrees from upright, leave
        // PORTRAIT in place, 90, 180 and 270 each switch sector, the flat reading gives UNKNOWN
        // and 10 brings PORTRAIT back.
        assertEquals(List.of("PORTRAIT", "LANDSCAPE-RIGHT", "PORTRAITUPSIDEDOWN", "LANDSCAPE-LEFT",
                "UNKNOWN", "PORTRAIT"), sent);
    }

    /** Robolectric's window frame is the display's: this one lets the keyboard cover its bottom. */
    @Implements(View.class)
    public static class ShadowKeyboardView extends ShadowView {
        static int keyboardHeight = 0;

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            // Robolectric's frame spans the display, so its bottom is the screen height and the
            // provider reads keyboardHeight back exactly.
            super.getWindowVisibleDisplayFrame(outRect);
            outRect.bottom -= keyboardHeight;
        }
    }

    @Test
    @Config(qualifiers = "xhdpi", shadows = ShadowKeyboardView.class)
    public void keyboardHeightIsSentInDpWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.start(new Intent(Intent.ACTION_MAIN));
        KeyboardHeightProvider provider = ReflectionHelpers.getField(controller.get(), "mKeyboardHeightProvider");
        View popupView = ReflectionHelpers.getField(provider, "popupView");

        // xhdpi is two pixels per dp, so 600 pixels are sent as 300.
        ShadowKeyboardView.keyboardHeight = 600;
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(300, events("onKeyboardHeightChanged").get(0).getInt("height"));

        // While paused, the drop to zero sends nothing, so the count stays at one.
        controller.pause();
        ShadowKeyboardView.keyboardHeight = 0;
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, events("onKeyboardHeightChanged").size());

        controller.resume();
        ShadowKeyboardView.keyboardHeight = 500;
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The static height goes back to zero after the layout pass so later layouts see no
        // keyboard; the resumed pass sent 500 px as 250 dp.
        ShadowKeyboardView.keyboardHeight = 0;
        assertEquals(250, events("onKeyboardHeightChanged").get(1).getInt("height"));
    }
}
