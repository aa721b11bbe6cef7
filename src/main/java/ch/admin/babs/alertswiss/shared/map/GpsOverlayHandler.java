/*
 * Drives a native GPS overlay: it sets the position, toggles its visibility and marks whether the
 * location is imprecise. The nested CppProxy keeps a non-zero native handle and forwards each call
 * together with that handle. The native object is freed at most once, by _djinni_private_destroy
 * or by finalize when the proxy is collected. The forwarding methods do not check the destroyed
 * flag, so callers must stop using a proxy once it has been destroyed.
 */
package ch.admin.babs.alertswiss.shared.map;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GpsOverlayHandler {

    /**
     * The three doubles reach native code unchanged and in this order; nothing is validated in
     * Java.
     */
    public abstract void setPosition(double latTopLeft, double lngTopLeft, double latBottomRight);

    public abstract void setPositionVisible(boolean visible);

    public abstract void setUsesImpreciseLocation(boolean usesImpreciseLocation);

    private static final class CppProxy extends GpsOverlayHandler
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero would mean there is no native object, so the constructor fails fast instead of
            // forwarding calls with an empty handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // Only the first call sees false from getAndSet and frees the native object; repeated
            // or concurrent calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setPosition(double latTopLeft, double lngTopLeft, double latBottomRight)
        {
            // The stored handle goes first so the native side knows which overlay to update.
            native_setPosition(this.nativeRef, latTopLeft, lngTopLeft, latBottomRight);
        }
        private native void native_setPosition(long _nativeRef, double latTopLeft, double lngTopLeft, double latBottomRight);

        @Override
        public void setPositionVisible(boolean visible)
        {
            native_setPositionVisible(this.nativeRef, visible);
        }
        private native void native_setPositionVisible(long _nativeRef, boolean visible);

        @Override
        public void setUsesImpreciseLocation(boolean usesImpreciseLocation)
        {
            native_setUsesImpreciseLocation(this.nativeRef, usesImpreciseLocation);
        }
        private native void native_setUsesImpreciseLocation(long _nativeRef, boolean usesImpreciseLocation);

    }
}
