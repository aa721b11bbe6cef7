// Stand-in for djinni's support class (not served by any registry): releases a native handle
// through the proxy class's static nativeDestroy(long) once the proxy is garbage collected.
package com.snapchat.djinni;

import java.lang.ref.Cleaner;
import java.lang.reflect.Method;

public final class NativeObjectManager {

    private static final Cleaner CLEANER = Cleaner.create();

    private NativeObjectManager() {
    }

    public static void register(Object proxy, long nativeRef) {
        final Method destroy;
        try {
            destroy = proxy.getClass().getMethod("nativeDestroy", long.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(proxy.getClass() + " has no static nativeDestroy(long)", e);
        }
        CLEANER.register(proxy, () -> {
            try {
                destroy.invoke(null, nativeRef);
            } catch (ReflectiveOperationException ignored) {
                // the native object is gone with the process
            }
        });
    }
}
