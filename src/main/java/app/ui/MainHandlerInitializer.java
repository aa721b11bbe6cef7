package app.ui;

import android.os.Handler;
import android.os.Looper;

import xb.a_2;

import yb.p_2;

final class MainHandlerInitializer extends p_2
        implements a_2<Handler> {

    public static final MainHandlerInitializer INSTANCE;

    MainHandlerInitializer() {
        super(0);
    }

    @Override
    public final Handler a() {
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        return new Handler(Looper.getMainLooper());
    }

    static {
        // A single shared instance is created when the class loads.
        MainHandlerInitializer instance = new MainHandlerInitializer();
        INSTANCE = instance;
    }
}
