/*
 * Resolves a Size from a view. Each side comes from its layout param or, failing that, the view's
 * current size, minus padding when subtractPadding says so. If either side is still unknown, size
 * suspends and adds a pre-draw listener to the view's tree observer that retries before every
 * draw, resuming the caller once both sides resolve and then removing itself. Cancelling the
 * coroutine removes the same listener. Implementers supply only getView and may override
 * subtractPadding.
 */
package image.size;

import android.view.View;
import android.view.ViewTreeObserver;

import continuation.CancellableContinuation;
import continuation.CancellableContinuationImpl;
import coroutines.Continuation;
import functions.Function1;
import lang.Result;
import lang.Unit;
import probes.DebugProbes;
import suspension.CoroutineIntrinsics;

public interface ViewBackedSizeResolver<T extends View> extends SizeResolver {

    public static final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        /**
         * Keeps the continuation from being resumed twice if onPreDraw runs again before the
         * removal takes effect.
         */
        private boolean resumed;

        final CancellableContinuation $cont;
        final ViewBackedSizeResolver<?> this$0;
        final ViewTreeObserver $viewTreeObserver;

        public PreDrawListener(CancellableContinuation cancellableContinuation, ViewBackedSizeResolver<?> viewBackedSizeResolver, ViewTreeObserver viewTreeObserver) {
            this.$cont = cancellableContinuation;
            this.this$0 = viewBackedSizeResolver;
            this.$viewTreeObserver = viewTreeObserver;
        }

        @Override // android.view.ViewTreeObserver.OnPreDrawListener
        public boolean onPreDraw() {
            Size sizeOf = ViewBackedSizeResolver.sizeOf(this.this$0);
            if (sizeOf != null) {
                ViewBackedSizeResolver.removePreDrawListenerFor(this.this$0, this.$viewTreeObserver, this);
                if (!this.resumed) {
                    this.resumed = true;
                    this.$cont.resumeWith(Result.success(sizeOf));
                }
            }
            // Always true, so the pending draw goes ahead whether or not the size is known yet.
            return true;
        }
    }

    public static final class CancellationHandler implements Function1<Throwable, Unit> {
        final ViewBackedSizeResolver<?> this$0;
        final ViewTreeObserver $viewTreeObserver;
        final ViewTreeObserver.OnPreDrawListener $preDrawListener;

        public CancellationHandler(ViewBackedSizeResolver<?> viewBackedSizeResolver, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
            this.this$0 = viewBackedSizeResolver;
            this.$viewTreeObserver = viewTreeObserver;
            this.$preDrawListener = onPreDrawListener;
        }

        @Override
        public Unit invoke(Throwable th) {
            onCancel(th);
            return Unit.INSTANCE;
        }

        /**
         * Detaches the pre-draw listener so a cancelled request is no longer checked on each draw;
         * the throwable is not used.
         */
        public final void onCancel(Throwable th) {
            ViewBackedSizeResolver.removePreDrawListenerFor(this.this$0, this.$viewTreeObserver, this.$preDrawListener);
        }
    }

    private Dimension heightDimension() {
        // A view without layout params passes -1, which stays below 1 after non-negative padding
        // is subtracted, so the view's current height decides instead.
        return resolveDimension(getView().getLayoutParams() != null ? getView().getLayoutParams().height : -1, getView().getHeight(), subtractPadding() ? getView().getPaddingTop() + getView().getPaddingBottom() : 0);
    }

    static Size sizeOf(ViewBackedSizeResolver<?> viewBackedSizeResolver) {
        return viewBackedSizeResolver.computeSize();
    }

    /**
     * Returns the size at once when the view can already be measured; otherwise it returns the
     * suspended marker, or the value if the continuation was resumed during setup.
     */
    static <T extends View> Object resolveSize(ViewBackedSizeResolver<T> viewBackedSizeResolver, Continuation<? super Size> continuation) {
        Size sizeOf = sizeOf(viewBackedSizeResolver);
        if (sizeOf != null) {
            return sizeOf;
        }
        CancellableContinuationImpl cancellableContinuation = new CancellableContinuationImpl(CoroutineIntrinsics.intercepted(continuation), 1);
        cancellableContinuation.initCancellability();
        ViewTreeObserver viewTreeObserver = viewBackedSizeResolver.getView().getViewTreeObserver();
        PreDrawListener preDrawListener = new PreDrawListener(cancellableContinuation, viewBackedSizeResolver, viewTreeObserver);
        viewTreeObserver.addOnPreDrawListener(preDrawListener);
        // If the coroutine is cancelled before a draw resolves the size, this handler removes the
        // listener from the observer it was added to.
        cancellableContinuation.invokeOnCancellation(new CancellationHandler(viewBackedSizeResolver, viewTreeObserver, preDrawListener));
        Object result = cancellableContinuation.getResult();
        if (result == CoroutineIntrinsics.getCoroutineSuspended()) {
            DebugProbes.probeCoroutineSuspended(continuation);
        }
        return result;
    }

    /**
     * An observer captured earlier may be dead by the time of removal, and a dead observer cannot
     * be used, so the listener is then removed through the view's current observer.
     */
    private void removePreDrawListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(onPreDrawListener);
        } else {
            getView().getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
        }
    }

    /**
     * Returns Undefined for WRAP_CONTENT, pixels when the param or else the view size exceeds the
     * padding, and null when neither does. A param of 300 with 20 + 20 padding gives 260; a param
     * of -1 with a view 1080 wide gives 1040; a view still at 0 gives null.
     */
    private Dimension resolveDimension(int paramSize, int viewSize, int paddingSize) {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT
        if (paramSize == -2) {
            return Dimension.Undefined.INSTANCE;
        }
        int insetParamSize = paramSize - paddingSize;
        if (insetParamSize > 0) {
            return Dimensions.pixels(insetParamSize);
        }
        int insetViewSize = viewSize - paddingSize;
        if (insetViewSize > 0) {
            return Dimensions.pixels(insetViewSize);
        }
        return null;
    }

    static void removePreDrawListenerFor(ViewBackedSizeResolver<?> viewBackedSizeResolver, ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnPreDrawListener onPreDrawListener) {
        viewBackedSizeResolver.removePreDrawListener(viewTreeObserver, onPreDrawListener);
    }

    default Object size(Continuation<? super Size> continuation) {
        return resolveSize(this, continuation);
    }

    /**
     * Padding is subtracted unless an implementer overrides this.
     */
    default boolean subtractPadding() {
        return true;
    }

    T getView();

    private Dimension widthDimension() {
        return resolveDimension(getView().getLayoutParams() != null ? getView().getLayoutParams().width : -1, getView().getWidth(), subtractPadding() ? getView().getPaddingLeft() + getView().getPaddingRight() : 0);
    }

    /**
     * Null means the size cannot be measured yet; height is only computed once width has resolved.
     */
    private Size computeSize() {
        Dimension dimensionWidthDimension = widthDimension();
        if (dimensionWidthDimension == null) {
            return null;
        }
        Dimension dimensionHeightDimension = heightDimension();
        if (dimensionHeightDimension == null) {
            return null;
        }
        return new Size(dimensionWidthDimension, dimensionHeightDimension);
    }
}
