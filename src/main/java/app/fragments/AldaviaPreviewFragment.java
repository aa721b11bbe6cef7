package app.fragments;

/**
 * A plan opened in the tablet's pane (AldaviaActivity passes the tablet flag as previewMode). It
 * shows the same nine pages as AldaviaDetailFragment, with the same PLAN_IDENTIFIER and
 * TARGET_PAGE arguments.
 */
public class AldaviaPreviewFragment extends AldaviaDetailFragment {
}
