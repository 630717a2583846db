package com.garnefen;

import static com.garnefen.AppTestSupport.events;
import static com.garnefen.AppTestSupport.reactContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startSendsSharedPictureThenTextAndResume() throws Exception {
        File picture = AppTestSupport.jpegFile(AppTestSupport.solid(40, 30, Color.RED), folder.getRoot());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));

        ActivityController<MainActivity> controller = AppTestSupport.start(share);

        assertNotNull(reactContext(controller.get()).getNativeModule("STNativeUtils"));
        List<JSONObject> sent = events("sendIntentJsEvent");
        assertEquals(1, sent.size());
        byte[] jpeg = Base64.decode(sent.get(0).getString("imageBase64"), Base64.DEFAULT);
        Bitmap received = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, received.getWidth());
        assertEquals(30, received.getHeight());
        assertTrue(Color.red(received.getPixel(20, 15)) > 240);

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals("hello", events("sendIntentJsEvent").get(1).getString("imageBase64"));

        assertEquals(0, events("activityOnResume").size());
        controller.pause().resume();
        assertEquals(1, events("activityOnResume").size());
    }
}
