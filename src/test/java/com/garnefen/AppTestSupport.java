/*
 * Test helpers that boot MainActivity under Robolectric, reach the running React Native host and
 * context, build pictures and JPEG files, read the device events the app logs and play the part of
 * a JavaScript promise. Everything runs on Robolectric's main looper, so helpers that wait do it
 * by idling that looper rather than by sleeping alone.
 */
package com.garnefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reaches it as JavaScript does. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // what those steps posted to the main looper, including messages delayed by up to a frame.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static ReactInstanceManager instanceManager(Activity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public static ReactContext reactContext(Activity activity) {
        // getCurrentReactContext is null until the instance manager has built a context, which is
        // why start idles before returning.
        return instanceManager(activity).getCurrentReactContext();
    }

    /** The context a view for JavaScript is made in. */
    public static ThemedReactContext themedContext(Activity activity) {
        return new ThemedReactContext((ReactApplicationContext) reactContext(activity), activity);
    }

    /** Runs the main looper for a frame's time, so that messages held back for a frame run too. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The params of each device event of that name sent so far, in order. */
    public static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RCTDeviceEventEmitter")) {
            // Each logged message is the event name, one space, then the params as JSON, or the
            // word null for an event without params; the space keeps a name that is a prefix of
            // another from matching it.
            if (item.msg.startsWith(name + " ")) {
                String params = item.msg.substring(name.length() + 1);
                found.add(params.equals("null") ? null : new JSONObject(params));
            }
        }
        return found;
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static File jpegFile(Bitmap bitmap, File dir) throws Exception {
        // Passing a TemporaryFolder root as dir lets JUnit delete the file; quality 95 keeps
        // colours close enough for the tests' tolerances.
        File file = File.createTempFile("picture", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A promise as JavaScript hands it in; await idles the main looper until it is settled. */
    public static class TestPromise implements Promise {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile Throwable error;

        public TestPromise await() throws InterruptedException {
            // Polls for up to ten seconds, alternating a looper idle, which runs main-thread work,
            // with a short sleep for background threads; on timeout it returns unsettled instead
            // of failing, so callers check settled or value themselves.
            long end = System.currentTimeMillis() + 10000;
            while (!settled && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(5);
            }
            // One more idle runs whatever the settlement itself posted.
            idle();
            return this;
        }

        private void settle(Object value, String code, Throwable error) {
            this.value = value;
            this.code = code;
            this.error = error;
            // settled is written last, so a thread that sees it true also sees the other volatile
            // fields already set.
            this.settled = true;
        }

        @Override
        public void resolve(Object value) {
            settle(value, null, null);
        }

        @Override
        public void reject(String code, String message) {
            settle(null, code, new Exception(message));
        }

        @Override
        public void reject(String code, Throwable throwable) {
            settle(null, code, throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            // This overload keeps the throwable and drops the message.
            settle(null, code, throwable);
        }

        @Override
        public void reject(String message) {
            // A message-only rejection lands in code, with error left null.
            settle(null, message, null);
        }

        @Override
        public void reject(Throwable throwable) {
            settle(null, null, throwable);
        }
    }
}
