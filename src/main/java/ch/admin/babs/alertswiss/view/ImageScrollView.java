/*
 * Scroll view that stretches short content to fill the viewport, lets content draw into its
 * padding area, and forwards each scroll change to the single listener set through
 * setOnScrollChangeListener.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class ImageScrollView extends ScrollView {
    private FrameLayout mainContainer;
    private OnScrollChangeListener scrollListener;

    public ImageScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without clipping to padding, content stays visible under the padding while it scrolls.
        setFillViewport(true);
        setClipToPadding(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is called without a null check, so it has to be set before the view first
        // scrolls.
        scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public void setMainContainer(FrameLayout mainContainer) {
        this.mainContainer = mainContainer;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener scrollChangeListener) {
        this.scrollListener = scrollChangeListener;
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
    }

}
