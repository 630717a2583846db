package com.garnefen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.garnefen.editor.GarnefenEditorModule;
import com.garnefen.editor.ReactGarnefenEditorManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's native modules and the editor view manager. The editor module reaches the
 * manager through getInstance(), so the same instance is registered here.
 */
public class GarnefenReactPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(ReactGarnefenEditorManager.getInstance());
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
            new STNativeUtils(reactContext),
            new STInstanceId(reactContext),
            new GarnefenEditorModule(reactContext)
    );
  }
}
