/*
 * Forwards touches that fall outside the dialog's content box to the dialog's own touch handling
 * and leaves touches inside to the touched view. The box is the content view's bounds shifted by
 * the padding's left and top, and the dialog receives a rewritten copy of the event.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A touch listener which forwards touches outside of the dialog's content area to the dialog.
 */
public class DialogTouchListener implements View.OnTouchListener {

    private final Dialog dialog;

    private final int left;
    private final int top;
    private final int touchSlop;

    public DialogTouchListener(Dialog dialog, Rect padding) {
        this.dialog = dialog;
        this.left = padding.left;
        this.top = padding.top;
        // Window-scaled slop, used before Android P to place the copied touch far enough outside
        // the window.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View decorView = v.findViewById(android.R.id.content);
        // Example: padding left 16, content left 0 and width 300 give x from 16 to 316; right and
        // bottom padding are never read.
        float dialogLeft = left + decorView.getLeft();
        float dialogRight = dialogLeft + decorView.getWidth();
        float dialogTop = top + decorView.getTop();
        float dialogBottom = dialogTop + decorView.getHeight();
        if (new RectF(dialogLeft, dialogTop, dialogRight, dialogBottom).contains(event.getX(), event.getY())) {
            return false;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            copy.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Here the action becomes DOWN even for a lifted touch, and with slop 8 the copy lands at
        // (-9, -9), past the slop margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            copy.setAction(MotionEvent.ACTION_DOWN);
            copy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(copy);
    }

}
