/*
 * Kotlin no-argument function that builds a new Handler on the main thread's Looper each time it
 * is invoked; one shared INSTANCE is created at class initialisation.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MainHandlerInitializer extends Lambda<Handler>
        implements Function0<Handler> {

    public static final MainHandlerInitializer INSTANCE;

    MainHandlerInitializer() {
        super(0);
    }

    @Override
    public final Handler invoke() {
        return new Handler(Looper.getMainLooper());
    }

    static {
        INSTANCE = new MainHandlerInitializer();
    }
}
