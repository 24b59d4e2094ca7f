package com.evvofen;


import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the React Native host, whose bridge is native code that can't load on a JVM: a context
 * whose device events the test reads, the bridge's maps and arrays as plain Java collections
 * (ShadowArguments hands them to the modules), and promises the test can wait on.
 */
public final class ReactHost {

    /** A device event the JavaScript side would receive. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    public static final class HostContext extends ReactApplicationContext {
        public final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();

        public HostContext(android.content.Context base) {
            super(base);
        }

        /** The bridge's instance for contexts built on this one (ThemedReactContext): it does nothing. */
        @Override
        public CatalystInstance getCatalystInstance() {
            return inert(CatalystInstance.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Event(name, data));
            return (T) emitter;
        }
    }

    /** An object that answers every call with nothing, or with another such object for an interface. */
    @SuppressWarnings("unchecked")
    static <T> T inert(Class<T> type) {
        return (T) Proxy.newProxyInstance(ReactHost.class.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> method.getReturnType().isInterface() ? inert(method.getReturnType()) : null);
    }

    /** The app's modules, as React Native takes them from the app's package. */
    public static Map<String, NativeModule> modules(ReactApplicationContext context) {
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (NativeModule module : new AppReactPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        return modules;
    }

    /** A promise that completes with the resolved value, or with the rejection. */
    public static final class Result extends CompletableFuture<Object> implements Promise {
        @Override
        public void resolve(Object value) {
            complete(value);
        }

        @Override
        public void reject(String code, String message) {
            completeExceptionally(new Exception(code + " " + message));
        }

        @Override
        public void reject(String code, Throwable e) {
            completeExceptionally(e);
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            completeExceptionally(e);
        }

        @Override
        public void reject(String message) {
            completeExceptionally(new Exception(message));
        }

        @Override
        public void reject(Throwable e) {
            completeExceptionally(e);
        }
    }

    /** A bridge map backed by a LinkedHashMap; nested maps and arrays are put as built here. */
    public static WritableMap map(Object... keysAndValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return (WritableMap) Proxy.newProxyInstance(ReactHost.class.getClassLoader(), new Class[]{WritableMap.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("toString")) {
                        return values.toString();
                    }
                    if (name.startsWith("put")) {
                        return values.put((String) args[0], args.length > 1 ? args[1] : null);
                    }
                    if (name.equals("hasKey")) {
                        return values.containsKey(args[0]);
                    }
                    return convert(values.get(args[0]), method.getReturnType());
                });
    }

    /** A bridge array backed by an ArrayList. */
    public static WritableArray array(Object... items) {
        List<Object> values = new ArrayList<>(List.of(items));
        return (WritableArray) Proxy.newProxyInstance(ReactHost.class.getClassLoader(), new Class[]{WritableArray.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("toString")) {
                        return values.toString();
                    }
                    if (name.startsWith("push")) {
                        return values.add(args == null ? null : args[0]);
                    }
                    if (name.equals("size")) {
                        return values.size();
                    }
                    return convert(values.get((Integer) args[0]), method.getReturnType());
                });
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == boolean.class && !(value instanceof Boolean)) {
            return value == null;
        }
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return map();
        }

        @Implementation
        protected static WritableArray createArray() {
            return array();
        }
    }

    /** NativeArray's static block loads the bridge's native library: here nothing is loaded. */
    @Implements(NativeArray.class)
    public static class ShadowNativeArray {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
