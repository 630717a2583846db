/*
 * Registers the recolor image view with React Native, supplying a single view manager and no
 * native modules.
 */
package com.garnefen.recolor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecolorImageReactPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // A new manager is built on each call, and the list holds just that one entry.
    return Arrays.<ViewManager>asList(new ReactRecolorImageManager());
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The list is empty because the package contributes only a view.
    return new ArrayList<>();
  }
}
