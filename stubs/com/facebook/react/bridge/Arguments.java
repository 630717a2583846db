// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
