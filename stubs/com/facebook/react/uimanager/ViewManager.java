// Stand-in for React Native's runtime, which is native code that cannot load on the JVM: only the
// members this project calls.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Makes a native view for JavaScript and sets its props. Each prop goes to the setter whose
 * ReactProp has its name; a null value passes the annotation's default, as when JavaScript removes
 * the prop.
 */
public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void updateProperties(T view, Map<String, Object> props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            Method setter = findSetter(prop.getKey());
            ReactProp annotation = setter.getAnnotation(ReactProp.class);
            Class<?> type = setter.getParameterTypes()[1];
            Object value = prop.getValue();
            if (type == int.class) {
                value = value == null ? annotation.defaultInt() : ((Number) value).intValue();
            } else if (type == float.class) {
                value = value == null ? annotation.defaultFloat() : ((Number) value).floatValue();
            } else if (type == boolean.class) {
                value = value == null ? Boolean.FALSE : value;
            }
            try {
                setter.invoke(this, view, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error while updating prop " + prop.getKey(), e.getCause());
            }
        }
    }

    private Method findSetter(String propName) {
        for (Method method : getClass().getMethods()) {
            ReactProp annotation = method.getAnnotation(ReactProp.class);
            if (annotation != null && annotation.name().equals(propName)) {
                return method;
            }
        }
        throw new IllegalArgumentException(getName() + " has no prop " + propName);
    }
}
