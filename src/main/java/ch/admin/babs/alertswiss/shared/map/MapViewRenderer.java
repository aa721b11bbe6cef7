/*
 * Java-facing API of a native map renderer. Instances come from create or createNonInteractive,
 * which both pass a MapViewRendererDelegate and the screen pixel size in centimetres to native
 * code. The renderer later calls that delegate to bind drawables, load textures and request
 * redraws. The surface methods (onSurfaceCreated, onSurfaceChanged, onDrawFrame) follow the GL
 * surface renderer callbacks. Input arrives through onTouchEvent, onWheelScroll and
 * immediateSingleTap, and the bounds, padding and style setters adjust the view. Each CppProxy
 * method just forwards to a native twin along with its handle, so any behaviour and ordering rules
 * live in native code.
 */
package ch.admin.babs.alertswiss.shared.map;

import ch.admin.babs.alertswiss.shared.cap.Location;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MapViewRenderer {

    /**
     * Returns whatever the native factory builds. Going by its name, pixelSizeOnScreenCm is one
     * pixel's width in centimetres, so a 160 dpi screen gives 2.54 / 160 ≈ 0.0159. Neither
     * argument is checked in Java.
     */
    public static MapViewRenderer create(MapViewRendererDelegate delegate, float pixelSizeOnScreenCm)
    {
        return CppProxy.create(delegate, pixelSizeOnScreenCm);
    }

    /**
     * Takes the same arguments as create but calls a separate native factory for a non-interactive
     * renderer; what that changes is decided natively.
     */
    public static MapViewRenderer createNonInteractive(MapViewRendererDelegate delegate, float pixelSizeOnScreenCm)
    {
        return CppProxy.createNonInteractive(delegate, pixelSizeOnScreenCm);
    }

    public abstract void doPause();

    public abstract void hideMap();

    /**
     * Unlike onTouchEvent, this returns a value: the Location produced natively for the given
     * event, passed through unchanged.
     */
    public abstract Location immediateSingleTap(TouchEvent touchEvent);

    public abstract void initPosition(float latitude, float longitude, boolean firstReceivedMeldung);

    public abstract void onDrawFrame();

    /**
     * Width and height are forwarded without checks, so zero or negative sizes reach native code
     * as they are.
     */
    public abstract void onSurfaceChanged(int width, int height);

    public abstract void onSurfaceCreated();

    /**
     * The whole TouchEvent, with its pointer list and action, is handed over in a single call per
     * event.
     */
    public abstract void onTouchEvent(TouchEvent touchEvent);

    /**
     * deltaY is the only scroll amount; there is no horizontal delta, while x and y give the point
     * of the scroll.
     */
    public abstract void onWheelScroll(float x, float y, float deltaY);

    public abstract void resetPositionInitialization();

    /**
     * The wrapper starts no thread; the native call runs on the calling thread, so the caller
     * decides which thread carries the loader.
     */
    public abstract void runBitmapLoaderThread();

    /**
     * Like runBitmapLoaderThread, this runs on whichever thread calls it.
     */
    public abstract void runTimerThread();

    public abstract void setBounds(BoundsType bounds);

    /**
     * Each padding side has its own setter and native call, and the int is passed on without range
     * checks.
     */
    public abstract void setBoundsPaddingBottom(int padding);

    public abstract void setBoundsPaddingLeft(int padding);

    public abstract void setBoundsPaddingRight(int padding);

    public abstract void setBoundsPaddingTop(int padding);

    public abstract void setGreen(boolean transparent);

    /**
     * @param useAndroid4Shaders Whether shaders should be rendered in Android 4 style or not.
     */
    public abstract void setUseAndroid4Shaders(boolean useAndroid4Shaders);

    private static final class CppProxy extends MapViewRenderer
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected so that no forwarding method ever passes an empty handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The atomic flag keeps an explicit destroy and the later finalize from both freeing
            // the native renderer.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // The fallback release runs before the superclass finalize; after an explicit destroy
            // it does nothing.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void doPause()
        {
            native_doPause(this.nativeRef);
        }
        private native void native_doPause(long _nativeRef);

        @Override
        public void hideMap()
        {
            native_hideMap(this.nativeRef);
        }
        private native void native_hideMap(long _nativeRef);

        @Override
        public Location immediateSingleTap(TouchEvent touchEvent)
        {
            // The result comes straight from native code without a null check or copy.
            return native_immediateSingleTap(this.nativeRef, touchEvent);
        }
        private native Location native_immediateSingleTap(long _nativeRef, TouchEvent touchEvent);

        @Override
        public void initPosition(float latitude, float longitude, boolean firstReceivedMeldung)
        {
            native_initPosition(this.nativeRef, latitude, longitude, firstReceivedMeldung);
        }
        private native void native_initPosition(long _nativeRef, float latitude, float longitude, boolean firstReceivedMeldung);

        @Override
        public void onDrawFrame()
        {
            native_onDrawFrame(this.nativeRef);
        }
        private native void native_onDrawFrame(long _nativeRef);

        @Override
        public void onSurfaceChanged(int width, int height)
        {
            native_onSurfaceChanged(this.nativeRef, width, height);
        }
        private native void native_onSurfaceChanged(long _nativeRef, int width, int height);

        @Override
        public void onSurfaceCreated()
        {
            native_onSurfaceCreated(this.nativeRef);
        }
        private native void native_onSurfaceCreated(long _nativeRef);

        @Override
        public void onTouchEvent(TouchEvent touchEvent)
        {
            native_onTouchEvent(this.nativeRef, touchEvent);
        }
        private native void native_onTouchEvent(long _nativeRef, TouchEvent touchEvent);

        @Override
        public void onWheelScroll(float x, float y, float deltaY)
        {
            native_onWheelScroll(this.nativeRef, x, y, deltaY);
        }
        private native void native_onWheelScroll(long _nativeRef, float x, float y, float deltaY);

        @Override
        public void resetPositionInitialization()
        {
            native_resetPositionInitialization(this.nativeRef);
        }
        private native void native_resetPositionInitialization(long _nativeRef);

        @Override
        public void runBitmapLoaderThread()
        {
            native_runBitmapLoaderThread(this.nativeRef);
        }
        private native void native_runBitmapLoaderThread(long _nativeRef);

        @Override
        public void runTimerThread()
        {
            native_runTimerThread(this.nativeRef);
        }
        private native void native_runTimerThread(long _nativeRef);

        @Override
        public void setBounds(BoundsType bounds)
        {
            // The enum constant itself is passed across; native code maps it to concrete bounds.
            native_setBounds(this.nativeRef, bounds);
        }
        private native void native_setBounds(long _nativeRef, BoundsType bounds);

        @Override
        public void setBoundsPaddingBottom(int padding)
        {
            native_setBoundsPaddingBottom(this.nativeRef, padding);
        }
        private native void native_setBoundsPaddingBottom(long _nativeRef, int padding);

        @Override
        public void setBoundsPaddingLeft(int padding)
        {
            native_setBoundsPaddingLeft(this.nativeRef, padding);
        }
        private native void native_setBoundsPaddingLeft(long _nativeRef, int padding);

        @Override
        public void setBoundsPaddingRight(int padding)
        {
            native_setBoundsPaddingRight(this.nativeRef, padding);
        }
        private native void native_setBoundsPaddingRight(long _nativeRef, int padding);

        @Override
        public void setBoundsPaddingTop(int padding)
        {
            native_setBoundsPaddingTop(this.nativeRef, padding);
        }
        private native void native_setBoundsPaddingTop(long _nativeRef, int padding);

        @Override
        public void setGreen(boolean transparent)
        {
            native_setGreen(this.nativeRef, transparent);
        }
        private native void native_setGreen(long _nativeRef, boolean transparent);

        @Override
        public void setUseAndroid4Shaders(boolean useAndroid4Shaders)
        {
            native_setUseAndroid4Shaders(this.nativeRef, useAndroid4Shaders);
        }
        private native void native_setUseAndroid4Shaders(long _nativeRef, boolean useAndroid4Shaders);

        /**
         * No Java code in this class calls the private constructor; instances come from these
         * native factories.
         */
        public static native MapViewRenderer create(MapViewRendererDelegate delegate, float pixelSizeOnScreenCm);

        public static native MapViewRenderer createNonInteractive(MapViewRendererDelegate delegate, float pixelSizeOnScreenCm);

    }
}
