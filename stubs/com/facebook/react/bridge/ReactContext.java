// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the native modules by name and the current activity. The JavaScript side is not there:
 * device events sent to it are written to the log, tag RCTDeviceEventEmitter, as one line
 * "&lt;event name&gt; &lt;params&gt;".
 */
public class ReactContext extends ContextWrapper {

    private static final DeviceEventManagerModule.RCTDeviceEventEmitter LOGGING_EVENT_EMITTER =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    Log.i("RCTDeviceEventEmitter", eventName + " " + data);
                }
            };

    private Map<String, NativeModule> mNativeModules = new HashMap<>();
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(Map<String, NativeModule> nativeModules) {
        mNativeModules = nativeModules;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(LOGGING_EVENT_EMITTER);
    }
}
