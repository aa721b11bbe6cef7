/*
 * Exposes one lifecycle-owner holder, fixed once when the class is initialised. The static block
 * uses the LifecycleOwner class loader to find getLocalLifecycleOwner on the Compose UI class by
 * reflection. Any throwable during the lookup is caught and wrapped into result rather than
 * propagated. When no usable value comes out, x_2.f is given a supplier that throws
 * IllegalStateException when called.
 */
package lifecycle;

import androidx.lifecycle.LifecycleOwner;

import j0.e2_2;
import j0.x_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import jb.a_2;
import jb.s_2;
import jb.t_2;

import kotlin.jvm.internal.Intrinsics;

public final class LocalLifecycleOwnerProvider {
    private static final e2_2<LifecycleOwner> localLifecycleOwner;

    // Reuses the composition local of Compose UI when it can be looked up and its getter
    // is not marked with the annotation checked below; otherwise a local is created whose
    // default value fails when read.
    static {
        Object result;
        try {
            s_2.a_2 companion = s_2.b;
            ClassLoader classLoader = LifecycleOwner.class.getClassLoader();
            Intrinsics.checkNotNull(classLoader);
            Method method = classLoader.loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
                    .getMethod("getLocalLifecycleOwner", null);
            Annotation[] annotations = method.getAnnotations();
            int length = annotations.length;
            int i = 0;
            // The scan stops at the first annotation that is an a_2. Reaching i == length means
            // none was found.
            while (i < length && !(annotations[i] instanceof a_2)) {
                i++;
            }
            e2_2 local = null;
            if (i == length) {
                // The getter is static, so it is invoked with no receiver. A value of any other
                // type leaves local null.
                Object invoked = method.invoke(null, null);
                if (invoked instanceof e2_2) {
                    local = (e2_2) invoked;
                }
            }
            result = s_2.b(local);
        } catch (Throwable th) {
            s_2.a_2 companion = s_2.b;
            result = s_2.b(t_2.a(th));
        }
        // result is used only when s_2.f reports false for it and it is not null; otherwise the
        // fallback below is built.
        e2_2 local = (e2_2) (!s_2.f(result) ? result : null);
        localLifecycleOwner = local == null ? x_2.f(() -> localLifecycleOwner$lambda$0()) : local;
    }

    private static final LifecycleOwner localLifecycleOwner$lambda$0() {
        throw new IllegalStateException("CompositionLocal LocalLifecycleOwner not present");
    }

    public static final e2_2<LifecycleOwner> getLocalLifecycleOwner() {
        // Returns the same instance on every call.
        return localLifecycleOwner;
    }
}
