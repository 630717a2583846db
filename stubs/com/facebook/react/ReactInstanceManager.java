// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls, plus the ones the JavaScript side uses to reach its modules and views.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the React context once, asynchronously on the main looper as the real one finishes on the
 * UI thread: a ReactApplicationContext holding every package's native modules and view managers.
 * Then each listener's onReactContextInitialized runs.
 */
public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private ReactApplicationContext mCurrentReactContext;
    private boolean mHasStartedCreatingContext = false;
    private Activity mCurrentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public ViewManager createViewManager(String name) {
        return mViewManagers.get(name);
    }

    void createReactContextInBackground() {
        if (mHasStartedCreatingContext) {
            return;
        }
        mHasStartedCreatingContext = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReactApplicationContext context = new ReactApplicationContext(mApplication);
                Map<String, NativeModule> modules = new HashMap<>();
                for (ReactPackage reactPackage : mPackages) {
                    for (NativeModule module : reactPackage.createNativeModules(context)) {
                        modules.put(module.getName(), module);
                    }
                    for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                        mViewManagers.put(viewManager.getName(), viewManager);
                    }
                }
                context.initializeWithModules(modules);
                context.setCurrentActivity(mCurrentActivity);
                mCurrentReactContext = context;
                for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
                    listener.onReactContextInitialized(context);
                }
            }
        });
    }

    void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
    }

    void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            onHostResume(null);
        }
    }
}
