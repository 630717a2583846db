// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

/** The JavaScript promise a module method settles; the caller on the JavaScript side supplies it. */
public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(String message);

    void reject(Throwable throwable);
}
