/*
 * Lets Java ask a native city overlay to set up its labels from a MetadataDatabase. The nested
 * CppProxy holds a non-zero native handle and forwards initLabels along with that handle.
 */
package ch.admin.babs.alertswiss.shared.map;

import ch.admin.babs.alertswiss.shared.cap.MetadataDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CityOverlayHandler {

    public abstract void initLabels(MetadataDatabase db);

    private static final class CppProxy extends CityOverlayHandler
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would point at no native object, so construction fails at once with a
            // RuntimeException.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * The release runs here as a fallback if the proxy is collected without an explicit
         * destroy; the destroyed flag keeps the native object from being freed twice.
         */
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void initLabels(MetadataDatabase db)
        {
            native_initLabels(this.nativeRef, db);
        }
        private native void native_initLabels(long _nativeRef, MetadataDatabase db);

    }
}
