// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks the instance manager for the React context on create, and keeps the context's current
 * activity while this one is resumed.
 */
public abstract class ReactActivity extends Activity {

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }
}
