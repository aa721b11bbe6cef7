/*
 * Filters blog entries against a list of integer policies by passing both to a native static
 * method and returning its list of BlogOverviewModel. The nested CppProxy holds a native handle
 * and frees the native object at most once, either by an explicit _djinni_private_destroy call or
 * by finalize.
 */
package ch.admin.babs.alertswiss.shared.blog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BlogInterface {

    public static ArrayList<BlogOverviewModel> filteredBlogEntries(BlogRequestModel entries, ArrayList<Integer> policies)
    {
        return CppProxy.filteredBlogEntries(entries, policies);
    }

    private static final class CppProxy extends BlogInterface
    {
        /**
         * Handle to the native object; the constructor refuses zero.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet flips the flag atomically, so only the first caller sees false and frees
            // the native object, and later calls from finalize or other threads do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native ArrayList<BlogOverviewModel> filteredBlogEntries(BlogRequestModel entries, ArrayList<Integer> policies);

    }
}
