/*
 * Holds the four animation resources for a bottom sheet: the enter and exit animations used when
 * it opens, and the enter and exit animations used when it closes. The constructor arguments
 * follow that order, and each getter returns one of them unchanged.
 */
package app.alerts.ui;

import ch.admin.babs.alertswiss.R;

public enum SheetAnimation {
    BOTTOM_SHEET(R.anim.sheet_open_enter, R.anim.sheet_open_exit, R.anim.sheet_close_enter, R.anim.sheet_close_exit);

    private final int openEnterAnim;
    private final int openExitAnim;
    private final int closeEnterAnim;
    private final int closeExitAnim;

    private SheetAnimation(int openEnter, int openExit, int closeEnter, int closeExit) {
        this.openEnterAnim = openEnter;
        this.openExitAnim = openExit;
        this.closeEnterAnim = closeEnter;
        this.closeExitAnim = closeExit;
    }

    public final int getOpenEnterAnim() {
        return this.openEnterAnim;
    }

    public final int getOpenExitAnim() {
        return this.openExitAnim;
    }

    public final int getCloseEnterAnim() {
        return this.closeEnterAnim;
    }

    public final int getCloseExitAnim() {
        return this.closeExitAnim;
    }

}
