/*
 * Hosts the React Native app and forwards device events to JavaScript through
 * DeviceEventUtils.sendEvent: coarse orientation sectors from an OrientationEventListener,
 * keyboard height from a KeyboardHeightProvider, a resume notice, and text or images shared into
 * the app with ACTION_SEND. Shared content is read from the launching intent once a React context
 * exists, and from intents delivered later to onNewIntent. The keyboard observer is attached in
 * onResume and detached in onPause, so height changes reach JavaScript only while the activity is
 * in the foreground. onDestroy unregisters the context listener, stops the orientation listener
 * and closes the provider.
 */
package com.garnefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.garnefen.utils.DeviceEventUtils;

import java.io.InputStream;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity implements KeyboardHeightObserver {

    /**
     * Event name and map keys read by the JavaScript side; each orientation event carries the
     * sector name and whether the system auto-rotate setting is on.
     */
    private static final String ORIENTATION_CHANGED_EVENT = "onOrientationChanged";
    private static final String ORIENTATION_CHANGED_ORIENTATION_KEY = "orientation";
    private static final String ACCELEROMETER_ROTATION_ENABLED_KEY = "isAccelerometerRotationEnabled";
    private OrientationEventListener mOrientationListener;
    /**
     * Last sector name sent to JavaScript; it starts empty so orientationToAngle gives -1 and the
     * first reading is sent without the hysteresis check.
     */
    private String mLastDesiredOrientation = "";

    /**
     * Shared text and shared images both go out under this one event and key, so the JavaScript
     * handler gets plain text or a JPEG Base64 string under the same imageBase64 key.
     */
    private static final String SEND_INTENT_JS_EVENT = "sendIntentJsEvent";
    private static final String SEND_INTENT_JS_PARAMS_KEY = "imageBase64";

    private KeyboardHeightProvider mKeyboardHeightProvider;
    /**
     * Kept in a field so onDestroy can remove the same listener object that onCreate added.
     */
    private ReactInstanceManager.ReactInstanceEventListener mReactInstanceEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before any React setup; onPause hides it again.
        SplashScreen.show(this);
        // Registered before super.onCreate so that a context created later still checks the
        // launching intent. The direct check below covers a context that already exists.
        // onDestroy removes it again.
        mReactInstanceEventListener = new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                checkReceivedActionSendIntent(context);
            }
        };
        getReactNativeHost().getReactInstanceManager().addReactInstanceEventListener(mReactInstanceEventListener);
        super.onCreate(savedInstanceState);

        ReactContext context = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            checkReceivedActionSendIntent(context);
        }

        // Readings arrive in degrees at the normal sensor rate, or as ORIENTATION_UNKNOWN; each
        // reading is reduced to one of four named sectors before anything is sent.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                ReactInstanceManager instanceManager = getReactNativeHost().getReactInstanceManager();
                ReactContext reactContext = instanceManager.getCurrentReactContext();
                if (reactContext == null) {
                    // it is possible that this method is invoked even before react is ready. Ignore.
                    return;
                }
                String newDesiredOrientation = "PORTRAIT";
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    newDesiredOrientation = "UNKNOWN";
                } else {
                    // Normalizes into 0..359 so any value still lands in a sector; for example -30
                    // becomes 330, which falls in PORTRAIT.
                    orientation = (orientation % 360 + 360) % 360;
                    // Sectors are 90 degrees wide and centred on 0, 90, 180 and 270; for example
                    // 100 is LANDSCAPE-RIGHT and 230 is LANDSCAPE-LEFT.
                    if ((orientation > 315) || (orientation <= 45)) {
                        newDesiredOrientation = "PORTRAIT";
                    } else if ((orientation > 45) && (orientation <= 135)) {
                        newDesiredOrientation = "LANDSCAPE-RIGHT";
                    } else if ((orientation > 135) && (orientation <= 225)) {
                        newDesiredOrientation = "PORTRAITUPSIDEDOWN";
                    } else if ((orientation > 225) && (orientation <= 315)) {
                        newDesiredOrientation = "LANDSCAPE-LEFT";
                    }
                }
                // Only a change of sector goes further; repeated readings in the same sector send
                // nothing.
                if (mLastDesiredOrientation != newDesiredOrientation) {

                    // Gives -1 when nothing has been sent yet or the last value was UNKNOWN, which
                    // skips the hysteresis check below.
                    int lastOrientationAngle = orientationToAngle(mLastDesiredOrientation);

                    boolean tooCloseToLastOrientation = false;
                    if(lastOrientationAngle != -1 && newDesiredOrientation != "UNKNOWN") {
                        // This gives hysteresis around the last sent sector. For example, if the
                        // last value was PORTRAIT (0) and the reading is 50, the reading falls in
                        // LANDSCAPE-RIGHT, but |0 - 50| = 50 < 65, so nothing is sent until the
                        // reading passes 65. The distance is taken around the circle, so 300 is
                        // 60 from PORTRAIT too.
                        int distance = Math.abs(lastOrientationAngle - orientation);
                        tooCloseToLastOrientation = Math.min(distance, 360 - distance) < 65;
                    }

                    // Returning here leaves mLastDesiredOrientation unchanged, so the next reading
                    // is again measured against the last sector actually sent.
                    if(tooCloseToLastOrientation) {
                        return;
                    }

                    mLastDesiredOrientation = newDesiredOrientation;

                    WritableMap params = Arguments.createMap();
                    params.putString(ORIENTATION_CHANGED_ORIENTATION_KEY, newDesiredOrientation);
                    // Uses 1, counting auto-rotate as on, when the setting is absent; the flag
                    // lets JavaScript decide whether to follow the physical orientation.
                    boolean accelerometerRotationEnabled = Settings.System.getInt(reactContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) != 0;
                    params.putBoolean(ACCELEROMETER_ROTATION_ENABLED_KEY, accelerometerRotationEnabled);
                    DeviceEventUtils.sendEvent(reactContext, ORIENTATION_CHANGED_EVENT, params);
                }
            }
        };

        // On a device that cannot detect orientation the listener stays off, so no orientation
        // events are ever sent there.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }

        mKeyboardHeightProvider = new KeyboardHeightProvider(this);
        View content = findViewById(android.R.id.content);
        // The provider is started from a Runnable posted to the content view, so start runs later
        // on the UI thread rather than during onCreate.
        content.post(new Runnable() {
            public void run() {
                mKeyboardHeightProvider.start();
            }
        });
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // convert the height to dp density
        float density = getResources().getDisplayMetrics().density;
        // Pixels are divided by display density and rounded to dp for JavaScript layout; for
        // example 840 px at density 2.625 gives 320.
        final int calculatedHeight = Math.round(height / density);

        WritableMap params = Arguments.createMap();
        params.putInt("height", calculatedHeight);
        DeviceEventUtils.sendEvent(reactContext, "onKeyboardHeightChanged", params);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A share sent while the activity already runs arrives here instead of through onCreate;
        // the new intent is passed in directly because getIntent still returns the launching one.
        // Without a React context it is not checked.
        super.onNewIntent(intent);
        ReactInstanceManager instanceManager = getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = instanceManager.getCurrentReactContext();
        if(reactContext != null) {
            checkReceivedActionSendIntent(reactContext, intent);
        }
    }

    /**
     * Checks the intent that launched the activity.
     */
    private void checkReceivedActionSendIntent(ReactContext context) {
        checkReceivedActionSendIntent(context, null);
    }

    private void checkReceivedActionSendIntent(ReactContext context, Intent argsIntent) {
        Intent intent = argsIntent == null ? getIntent() : argsIntent;
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(context, intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(context, intent);
            }
        }
    }

    private void handleSendText(ReactContext context, Intent intent) {
        String intentText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (intentText != null) {
            System.out.println("handleSendText " + intentText);
            WritableMap params = Arguments.createMap();
            params.putString(SEND_INTENT_JS_PARAMS_KEY, intentText);
            DeviceEventUtils.sendEvent(context, SEND_INTENT_JS_EVENT, params);
        }
    }

    /**
     * Reads the image from the EXTRA_STREAM URI, decodes it at full size and sends it as JPEG
     * Base64 at quality 90 via STImageManipulator.buildBase64FromBitmap. When the stream cannot be
     * opened or decoded, no event is sent.
     */
    private void handleSendImage(ReactContext context, Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    String imageBase64 = STImageManipulator.buildBase64FromBitmap(bitmap);
                    WritableMap params = Arguments.createMap();
                    params.putString(SEND_INTENT_JS_PARAMS_KEY, imageBase64);
                    DeviceEventUtils.sendEvent(context, SEND_INTENT_JS_EVENT, params);
                }
            } catch (Exception e) {
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the splash screen shown in onCreate once the activity leaves the foreground.
        SplashScreen.hide(this);
        super.onPause();
        // Detaching the observer stops keyboard events while paused; the provider itself is closed
        // only in onDestroy.
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ReactInstanceManager instanceManager = getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = instanceManager.getCurrentReactContext();
        if (reactContext != null) {
            // Sent with no payload each time the activity returns to the foreground, and skipped
            // when no React context exists yet.
            DeviceEventUtils.sendEvent(reactContext, "activityOnResume", null);
        }
        // Pairs with the detach in onPause.
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the instance manager from calling back into this destroyed activity when a later
        // context initializes.
        getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(mReactInstanceEventListener);
        mOrientationListener.disable();
        mKeyboardHeightProvider.close();
    }

    /**
     * Maps a sector name back to its centre angle for the hysteresis check; UNKNOWN, the initial
     * empty string and any other value give -1.
     */
    private int orientationToAngle(String orientation) {
        if ( orientation == "PORTRAIT" )
            return 0;
        else if ( orientation == "LANDSCAPE-RIGHT" )
            return 90;
        else if ( orientation == "PORTRAITUPSIDEDOWN" )
            return 180;
        else if ( orientation == "LANDSCAPE-LEFT" )
            return 270;
        else
            return -1;
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "Garnefen";
    }
}
