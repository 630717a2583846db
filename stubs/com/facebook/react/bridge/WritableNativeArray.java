// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

import org.json.JSONArray;

/** An array as it crosses to JavaScript; toString gives its JSON. */
public class WritableNativeArray {

    private final JSONArray mValues = new JSONArray();

    public void pushInt(int value) {
        mValues.put(value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
