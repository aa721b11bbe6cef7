/*
 * A ScrollView for a bottom sheet that moves a header out of its scrolling content into a separate
 * FrameLayout once the header's parent scrolls above the top. A Space of the same size keeps the
 * header's slot, and the header is put back when the user scrolls down again. Floating happens at
 * once, while docking is posted, and the floating flag together with the placeholder's parent
 * tells which state applies. A fast downward fling that starts near the top calls the fling-close
 * listener. setFloatingHeaderView and setMainContainer must be called before the header can float.
 */
package ch.admin.babs.alertswiss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Space;

import app.alerts.ui.ViewUtils;

public class BottomSheetScrollView extends ScrollView {

    private FrameLayout mainContainer;
    private boolean floating;
    private View floatingHeaderView;
    private View placeholder;
    private ViewGroup.LayoutParams floatingHeaderLayoutParams;
    private FlingCloseListener flingCloseListener;
    /**
     * Set on ACTION_DOWN while the scroll is under 10 dp and cleared once the scroll passes it.
     * Only while it is set can a fling close the sheet.
     */
    boolean touchInHeader = false;

    public BottomSheetScrollView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BottomSheetScrollView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setFillViewport(true);
        setClipToPadding(false);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling must be downward, mostly vertical and faster than 2000 dp per second,
                // which is 4000 px/s at density 2. It counts as consumed even with no listener.
                if (touchInHeader && velocityY > Math.abs(velocityX) && velocityY > 2000f * getResources().getDisplayMetrics().density) {
                    if (flingCloseListener != null) {
                        flingCloseListener.onFlingClose();
                    }
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    private GestureDetector gestureDetector;

    private boolean isFloating() {
        return floating;
    }

    private void updateHeaderFloating(int scrollY) {
        if (floatingHeaderView == null) {
            return;
        }

        // While the placeholder is attached the header floats, so its docked position is measured
        // through the placeholder.
        View headerOrPlaceholder = (placeholder != null && placeholder.getParent() != null) ? placeholder : floatingHeaderView;
        int headerOffset = ViewUtils.getTopRelativeTo((View) headerOrPlaceholder.getParent(), this);
        // Example: if the parent's offset is 300 it floats at scrollY 301 but not at 300.
        boolean shouldBeFloating = headerOffset < scrollY;

        if (isFloating() != shouldBeFloating) {
            if (shouldBeFloating) {
                floatHeader();
                floating = true;
            } else {
                // floating turns false now, so a posted dock that runs after the header floated
                // again is skipped.
                post(BottomSheetScrollView.this::dockHeader);
                floating = false;
            }
        }
    }

    private void floatHeader() {
        if (placeholder == null) {
            placeholder = new Space(getContext());
        } else if (placeholder.getParent() != null) {
            // A dock is still posted, so the header still floats and stays where it is.
            return;
        }

        ViewGroup parent = (ViewGroup) floatingHeaderView.getParent();
        // Inserting at the header's index gives the placeholder its slot, and the matching size
        // keeps the content below from jumping.
        parent.addView(placeholder, parent.indexOfChild(floatingHeaderView));
        placeholder.getLayoutParams().height = floatingHeaderView.getHeight();
        placeholder.getLayoutParams().width = floatingHeaderView.getWidth();
        parent.removeView(floatingHeaderView);
        // The header keeps its current pixel size here, and its original layout params, saved in
        // setFloatingHeaderView, come back in dockHeader.
        mainContainer.addView(floatingHeaderView, new FrameLayout.LayoutParams(floatingHeaderView.getWidth(), floatingHeaderView.getHeight()));
        floatingHeaderView.setSelected(true);
    }

    private void dockHeader() {
        // Skipped when the header floated again, or was docked already, before this posted dock
        // ran.
        if (floating || placeholder.getParent() == null) {
            return;
        }
        mainContainer.removeView(floatingHeaderView);
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        floatingHeaderView.setLayoutParams(floatingHeaderLayoutParams);
        // The header is inserted at the placeholder's index before the placeholder is removed, so
        // it returns to its old slot.
        parent.addView(floatingHeaderView, parent.indexOfChild(placeholder));
        floatingHeaderView.setSelected(false);
        parent.removeView(placeholder);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateHeaderFloating(t);
        // 10 dp is 30 px at density 3.
        if (getScrollY() > 10f * getResources().getDisplayMetrics().density) {
            touchInHeader = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Down touches above the content are not handled, so they reach views underneath.
            // Example: with a height of 1000, a grandchild of 600 and a top padding of 200, the
            // padding is 400, so a touch at y 350 with scrollY 0 returns false.
            int padding = Math.max(getChildAt(0).getPaddingTop(), getHeight() - ((ViewGroup) getChildAt(0)).getChildAt(0).getHeight());
            if (event.getY() + getScrollY() < padding) {
                return false;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScrollY() < 10f * getResources().getDisplayMetrics().density) {
            touchInHeader = true;
        }
        // The detector sees every event, including the down that starts a fling, but its result
        // does not change the return value.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setFlingCloseListener(FlingCloseListener listener) {
        this.flingCloseListener = listener;
    }

    public void setFloatingHeaderView(View headerView) {
        this.floatingHeaderView = headerView;
        floatingHeaderLayoutParams = headerView.getLayoutParams();
    }

    public void setMainContainer(FrameLayout mainContainer) {
        this.mainContainer = mainContainer;
    }

    public interface FlingCloseListener {
        void onFlingClose();
    }
}
