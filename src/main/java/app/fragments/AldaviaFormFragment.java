/*
 * Renders one of the nine form pages. It takes its FormPage from the shared AldaviaForm, then
 * fills the aldavia_form container with a heading and description block, an optional instruction
 * and an optional tip block, all taken from string arrays indexed by page number. On a posted
 * message it then adds the page's input views and a finish button. The page is saved when it
 * changes from visible to hidden. The finish button advances through PageAdvanceListener on pages
 * 1..8 and closes the activity on page 9.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.ui.AldaviaFormViews;
import app.aldavia.form.AldaviaForm;
import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.R;

/*
 * This class represents a single page of the Aldavia.
 */
public class AldaviaFormFragment extends BaseFragment {

    public AldaviaFormFragment() {
        super(R.layout.fragment_aldavia_form);
    }

    /**
     * Set by setPage, either from the pager adapter or, failing that, from the parent in
     * onViewCreated.
     */
    private AldaviaForm.FormPage page;
    /**
     * Set by the pager adapter; onFinishClicked calls it on pages 1..8.
     */
    private PageAdvanceListener listener;

    public static AldaviaFormFragment newInstance(int page) {
        // Allows pages 1..9; 0 or 10 throw.
        if (page <= 0 || 9 < page) {
            throw new IllegalArgumentException("There is no page like " + page);
        }
        AldaviaFormFragment fragment = new AldaviaFormFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so setPage and onViewCreated can both read the page number.
        args.putInt("PAGE_NUMBER", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts false, so a hide that comes before any show does not trigger a save.
     */
    private boolean visible = false;
    private void onVisibilityChanged(boolean hidden) {
        // Saves only on a change from visible to hidden: true then false saves once, and false
        // then false does nothing.
        if (visible && hidden) {
            // This fragment got hidden, therefore the user left this page.
            // We will execute the on close / on leave action:
            page.saveAsync(); // save the page
        }
        visible = !hidden;
    }

    @Override
    public void onDestroyView() {
        // remove the form views before the view gets destroyed
        ((ViewGroup)getView().findViewById(R.id.aldavia_form)).removeAllViews();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // does not call super, so no state is saved
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int pageno = getArguments().getInt("PAGE_NUMBER");
        // The arguments are checked again, since they may not have been set through newInstance.
        if (pageno <= 0 || 9 < pageno) {
            throw new IllegalStateException("There is no page like " + pageno);
        }

        Log.d("getParentFragment", getParentFragment().getClass().getSimpleName());
        // setPage has normally been called by the pager adapter. Otherwise the parent must be a
        // AldaviaDetailFragment whose pages is already set.
        if (this.page == null) {
            // fetch the page from the parent AldaviaDetailFragment
            this.setPage(((AldaviaDetailFragment)getParentFragment()).pages);
            // Catches a form that has no page for this number.
            if (this.page == null ) {
                throw new IllegalStateException("AldaviaPage is not available");
            }
        }

        final ViewGroup container = findViewById(R.id.aldavia_form);

        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View descriptionView = inflater.inflate(R.layout.aldavia_form_description, container, false);

        TextView headingGroupView = descriptionView.findViewById(R.id.aldavia_form_description_heading_group);
        // The arrays are indexed by the 1-based page number directly, so each needs at least ten
        // entries; an empty prefix hides the group heading.
        String headingGroupText = getResources().getStringArray(R.array.aldavia_form_names_prefix)[pageno];
        if (headingGroupText.length() > 0) {
            headingGroupView.setText(headingGroupText);
        } else {
            headingGroupView.setVisibility(View.GONE);
        }
        // Page 9 shows no heading and no description, only the group prefix.
        if (pageno == 9) {
            descriptionView.findViewById(R.id.aldavia_form_description_heading).setVisibility(View.GONE);
        } else {
            ((TextView)descriptionView.findViewById(R.id.aldavia_form_description_heading)).setText(
                getResources().getStringArray(R.array.aldavia_form_names)[pageno]
            );
        }
        if (pageno == 9) {
            descriptionView.findViewById(R.id.aldavia_form_description_text).setVisibility(View.GONE);
        } else {
            ((TextView)descriptionView.findViewById(R.id.aldavia_form_description_text)).setText(
                getResources().getStringArray(R.array.aldavia_form_descriptions)[pageno]
            );
        }
        container.addView(descriptionView);
        container.addView(inflater.inflate(R.layout.aldavia_form_spacing, container, false));

        {
            String instructionText = getResources().getStringArray(R.array.aldavia_form_instructions)[pageno];
            // An empty instruction skips both the view and its spacing.
            if (instructionText.length() > 0) {
                View instructionView = inflater.inflate(R.layout.aldavia_form_instruction, container, false);
                ((TextView)instructionView.findViewById(R.id.aldavia_form_instruction_text)).setText(
                    instructionText
                );
                container.addView(instructionView);
                container.addView(inflater.inflate(R.layout.aldavia_form_spacing, container, false));
            }
        }

        {
            // tips
            String tipText = getResources().getStringArray(R.array.aldavia_form_tips)[pageno];
            if (tipText.length() > 0) {
                View dropdown;
                // A single-line tip is shown as plain text; "a\nb" becomes two bulleted lines with
                // a 20 px gap, joined by "\n".
                String[] lines = tipText.split("\n");
                if (lines.length <= 1) {
                    dropdown = AldaviaFormViews.createDropdownView(inflater, container, getString(R.string.aldavia_detail_tip), tipText);
                } else {
                    SpannedString spannable = null;
                    for (String line: lines) {
                        SpannableString subSpan = new SpannableString(line);
                        subSpan.setSpan(new BulletSpan(20), 0, line.length(), 0);
                        if (spannable == null) {
                            spannable = new SpannedString(subSpan);
                        } else {
                            // TextUtils.concat returns a SpannedString when any part is spanned,
                            // which holds here from the first line on, so the cast holds.
                            spannable = (SpannedString)TextUtils.concat(spannable, "\n", subSpan);
                        }
                    }

                    dropdown = AldaviaFormViews.createDropdownView(inflater, container, getString(R.string.aldavia_detail_tip), spannable);
                }
                container.addView(dropdown);
                container.addView(inflater.inflate(R.layout.aldavia_form_spacing, container, false));
            }
        }


        // let the UI settle
        new Handler().post(new Runnable() {
            // Runs after the static blocks are attached, so the input views and the finish button
            // always come below them.
            @Override
            public void run() {
                // add content views
                for (View inputView: page.getViews()) {
                    // A view reused from an earlier fragment may still sit in an old container and
                    // must leave it before addView.
                    if (inputView.getParent() != null) {
                        ((ViewGroup)inputView.getParent()).removeView(inputView);
                        Log.w("inputView", "was already added somewhere...");
                    }
                    container.addView(inputView);
                    View spacing = inflater.inflate(R.layout.aldavia_form_spacing, container, false);
                    container.addView(spacing);
                }

                // the finish button
                View finishButtonView = inflater.inflate(R.layout.aldavia_form_finishbutton, container, false);
                {
                    ((ImageView)finishButtonView.findViewById(R.id.aldavia_form_finishbutton_arrow)).setColorFilter(
                        getResources().getColor(R.color.main_color_info), PorterDuff.Mode.SRC_IN
                    );
                }
                // The page number is captured by value, so each button acts for its own page.
                finishButtonView.setOnClickListener(v -> onFinishClicked(pageno, v));
                // Only the last page gets the label for finishing the whole form.
                if (pageno == 9) {
                    TextView label = finishButtonView.findViewById(R.id.aldavia_form_finishbutton_label);
                    label.setText(R.string.aldavia_detail_finishfinish);
                }
                container.addView(finishButtonView);
            }

            private void onFinishClicked(int pageno, View v) {
                // the last page finishes the activity, every other page advances to the next one
                if (pageno == 9) {
                    getActivity().finish();
                } else {
                    // On the pager, this is AldaviaPagerAdapter.onComplete, which scrolls to the
                    // next item.
                    listener.onComplete();
                }
            }
        });
    }


    /*
     * Takes the page for this fragment's page number from the given form.
     */
    public void setPage(AldaviaForm aldaviaPages) {
        // Reads PAGE_NUMBER from the arguments, so newInstance must have set them before this is
        // called.
        this.page = aldaviaPages.getPage(getArguments().getInt("PAGE_NUMBER"));
    }

    public void setListener(PageAdvanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is inverted into the hidden flag that onVisibilityChanged expects.
        onVisibilityChanged(!isVisibleToUser);
    }

    /**
     * Listener interface notified when the user finishes a page.
     */
    public interface PageAdvanceListener {

        void onComplete();
    }

}
