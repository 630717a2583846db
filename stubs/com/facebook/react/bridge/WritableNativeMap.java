// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** A map as it crosses to JavaScript; toString gives its JSON. */
public class WritableNativeMap implements WritableMap {

    private final JSONObject mValues = new JSONObject();

    private void put(String key, Object value) {
        try {
            mValues.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void putString(String key, String value) {
        put(key, value == null ? JSONObject.NULL : value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
