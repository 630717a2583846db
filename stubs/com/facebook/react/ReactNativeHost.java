// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the application's one ReactInstanceManager, made on first use from getPackages().
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
