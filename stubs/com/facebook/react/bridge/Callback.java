// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

/** A JavaScript function a module method calls back; the caller on the JavaScript side supplies it. */
public interface Callback {

    void invoke(Object... args);
}
