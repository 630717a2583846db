// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
