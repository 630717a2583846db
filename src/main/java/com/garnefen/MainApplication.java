/*
 * Gives React Native one host per application object, listing the app's own GarnefenReactPackage
 * and RecolorImageReactPackage.
 */
package com.garnefen;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.garnefen.recolor.RecolorImageReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the React Native host with every package of the app registered.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new GarnefenReactPackage(),
                    new RecolorImageReactPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        // The same host comes back on every call, so its instance manager and current React
        // context are shared by all callers, as the tests do through the activity's application.
        return mReactNativeHost;
    }
}
