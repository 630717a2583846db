// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    /** The JavaScript module that receives device events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
