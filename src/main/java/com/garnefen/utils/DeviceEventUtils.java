/*
 * Sends events from native code to JavaScript through React Native's device event emitter.
 * handleError packs a message and a detail string into a map and emits it under one fixed error
 * event name.
 */
package com.garnefen.utils;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DeviceEventUtils {

  private static final String NATIVE_ERROR_EVENT = "handleNativeError";
  private static final String NATIVE_ERROR_EVENT_PARAM_MESSAGE = "errorMessage";
  private static final String NATIVE_ERROR_EVENT_PARAM_EXTRATEXT = "extraText";


  public static void handleError(ReactContext context, String error, String details) {
    // JavaScript listeners read the payload under the keys errorMessage and extraText.
    WritableMap params = Arguments.createMap();
    params.putString(NATIVE_ERROR_EVENT_PARAM_MESSAGE, error);
    params.putString(NATIVE_ERROR_EVENT_PARAM_EXTRATEXT, details);
    DeviceEventUtils.sendEvent(context, NATIVE_ERROR_EVENT, params);
  }

  public static void sendEvent(ReactContext reactContext,
                                    String eventName,
                                    @Nullable WritableMap params) {
    // Without a context the event is silently dropped, so callers may pass null.
    if (reactContext==null) {
      return;
    }
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

}
