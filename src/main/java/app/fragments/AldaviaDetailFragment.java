/*
 * Hosts a nine-page form for one stored plan, shown in a ViewPager. It loads the plan named in the
 * arguments, wraps it in an AldaviaForm, and shows each page as an AldaviaFormFragment. Pages are
 * numbered 1..9 while the pager uses 0..8, so every step between them adds or subtracts one. The
 * form reports page state through a page listener that fills the indicator circles. It asks for
 * locations through a location picker that starts MapsActivity, and the callback is kept in a
 * field until onActivityResult delivers the result. The current page is written back into the
 * arguments on save, and that page is saved on stop.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.alerts.ui.BundleBuilder;
import app.alerts.ui.DeviceUtils;
import app.alerts.ui.StepChecks;
import app.storage.AldaviaStore;
import app.aldavia.form.AldaviaForm;
import app.aldavia.form.AldaviaInitializer;
import app.aldavia.form.Tracker;
import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.MapsActivity;
import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.Aldavia;
import ch.admin.babs.alertswiss.view.PagerPositionIndicatorView;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.Field;

/*
 * App Wrapper class for AldaviaForm.
 * - Control all the pages.
 * - Load all metadata.
 * - Manages the Viewpager, PagerScroller and PagerIndicator
 * - Manages MapsActivity
 */
public class AldaviaDetailFragment extends BaseFragment {

    public AldaviaDetailFragment() {
        super(R.layout.fragment_aldavia_detail);
    }

    /**
     * Shared with the child AldaviaFormFragment instances, which take their page from it. It
     * stays null when loading the plan fails.
     */
    protected AldaviaForm pages;
    /**
     * Set in onViewCreated only after the plan loaded, so it stays null after a load failure and
     * onSaveInstanceState checks it.
     */
    private ViewPager pager;
    /**
     * Optional outside listener; onPageChanged passes it the 1-based number of the page the pager
     * currently shows.
     */
    private PageSelectedListener pageListener;

    private void onCloseClicked(View view) {
        getActivity().finish();
    }

    /**
     * Indicator elements are 1-based, so clicking element 3 smoothly scrolls to pager item 2.
     */
    private void onIndicatorClicked(int page) {
        pager.setCurrentItem(page - 1, true);
    }

    /**
     * Runs when the form reports a page's state; the outside listener gets the pager's current
     * page, which may differ from the page whose circle changed.
     */
    private void onPageChanged(PagerPositionIndicatorView indicator, int page, boolean filled) {
        indicator.setElementFilled(page, filled);
        indicator.invalidate();

        if (pageListener != null) {
            pageListener.onPageSelected(pager.getCurrentItem() + 1);
        }
    }

    /**
     * Holds the callback of the pending location request from startLocationPicker until
     * onActivityResult delivers a result; it is cleared after one delivery.
     */
    private AldaviaForm.LocationPicker.LocationCallback locationCallback;

    private void startLocationPicker(LatLng location, String place, AldaviaForm.LocationPicker.LocationCallback callback) {
        // A second request before a result arrives replaces the stored callback, so only the
        // latest caller is answered.
        locationCallback = callback;

        Intent intent = new Intent(getContext(), MapsActivity.class);
        intent.putExtra("LOCATION", location);
        intent.putExtra("ADDRESS", place);
        // Request code 102 is the value onActivityResult matches to route the picked location back
        // to the stored callback.
        startActivityForResult(intent, 102);
    }

    public static BaseFragment createPlanFragment(String identifier, int page, boolean previewMode) {
        // Both choices get the same arguments, which is why the return type is BaseFragment.
        BaseFragment fragment = previewMode ? new AldaviaPreviewFragment() : new AldaviaDetailFragment();
        fragment.setArguments(new BundleBuilder()
                .putString("PLAN_IDENTIFIER", identifier)
                .putInt("TARGET_PAGE", page)
                .getBundle()
        );
        return fragment;
    }

    /**
     * Creates a DetailFragment for the given aldavia, starting with the specified page.
     */
    public static AldaviaDetailFragment newInstance(String identifier, int page) {
        // Gives the same arguments as createPlanFragment with previewMode false.
        AldaviaDetailFragment detailFragment = new AldaviaDetailFragment();
        detailFragment.setArguments(new BundleBuilder()
                .putString("PLAN_IDENTIFIER", identifier)
                .putInt("TARGET_PAGE", page)
                .getBundle()
        );
        return detailFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled picker leaves locationCallback stored; the next startLocationPicker replaces
        // it.
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }

        switch (requestCode) {
            case 102:
                if (locationCallback != null) {
                    // Reads the result under the request's keys, but ADDRESS comes back as an
                    // Address, while the request sent a String.
                    LatLng location = intent.getParcelableExtra("LOCATION");
                    Address address = intent.getParcelableExtra("ADDRESS");
                    locationCallback.onLocation(location, address);
                    locationCallback = null;
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // only the current page is remembered; super is not called
        if (pager != null) getArguments().putInt("TARGET_PAGE", pager.getCurrentItem() + 1);
    }

    @Override
    public void onStop() {
        super.onStop();

        // pages is only set after a successful load, just before pager is assigned, so pager is
        // non-null here; only the visible page is saved.
        if (pages != null) pages.getPage(pager.getCurrentItem() + 1).saveAsync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Phones get a toolbar whose close action finishes the activity; tablets skip this block.
        if (!DeviceUtils.isTablet(getContext())) {
            Toolbar mainToolbar = findViewById(R.id.toolbar);
            mainToolbar.setTitle(R.string.aldavia_title_overview);
            mainToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
            mainToolbar.setNavigationContentDescription(R.string.accessibility_back);
            mainToolbar.setNavigationOnClickListener(this::onCloseClicked);
        }

        String identifier = getArguments().getString("PLAN_IDENTIFIER");
        // Pages are 1-based; a missing argument opens page 1.
        int targetPage = getArguments().getInt("TARGET_PAGE", 1);

        Aldavia aldavia;
        try {
            aldavia = AldaviaStore.load(getContext(), identifier);
        } catch (IOException e) {
            e.printStackTrace();
            // we fail gracefully (at least directly for the user):
            // add a generic fallback
            Toast.makeText(getContext(), "Error: Could not open file", Toast.LENGTH_LONG).show();
            // After this return, pages, pager and all listeners stay unset, so onStop and
            // onSaveInstanceState do nothing.
            return;
        }

        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The form gets the parent fragment manager, while the pager below uses the child fragment
        // manager.
        pages = new AldaviaForm(aldavia, inflater, getFragmentManager());

        pager = findViewById(R.id.aldavia_detail_viewpager);
        // Keeps two pages on each side of the current one alive, so up to five page fragments
        // exist at once.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new AldaviaPagerAdapter(getChildFragmentManager(), pages, pager));
        // Runs before the page change listener is attached, so this first jump does not hide the
        // keyboard.
        pager.setCurrentItem(targetPage - 1);
        // Neither the pager nor its adapter keeps saved state; the page is restored only through
        // TARGET_PAGE.
        pager.setSaveEnabled(false);
        pager.setSaveFromParentEnabled(false);

        // slow down the page scrolling
        SlowPagerScroller.install(pager);

        // Must match the adapter's getCount and the 1..9 range accepted by
        // AldaviaFormFragment.
        final int count = 9;

        // overlap the pages a bit
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.aldavia_detail_pager_overlap) * -2);

        final PagerPositionIndicatorView indicator = findViewById(R.id.aldavia_detail_indicator);
        indicator.setElementsCount(count);
        indicator.setElementRadius(getResources().getDimension(R.dimen.aldavia_detail_indicator_radius));
        indicator.setElementRadiusFocused(getResources().getDimension(R.dimen.aldavia_detail_indicator_radius_focused));
        indicator.setLineWidth(getResources().getDimension(R.dimen.aldavia_detail_indicator_linewidth));
        indicator.setForegroundColor(getResources().getColor(R.color.main_color_info));
        indicator.setCutColor(getResources().getColor(android.R.color.white));
        // Starts the indicator at the 1-based target page, matching pager item targetPage - 1.
        indicator.setPosition(targetPage);
        indicator.setOnElementClickListener(this::onIndicatorClicked);

        // fill the page state circles
        for (int i = 1; i <= count; i++) {
            // A step counts as complete when incomplete_steps does not contain it.
            int stepId = AldaviaInitializer.toStepId(i);
            // A circle is filled when its step is complete. Indicator positions 1..9 map to step
            // ids via AldaviaInitializer.toStepId.
            indicator.setElementFilled(i, ! StepChecks.contains(aldavia.metadata.incomplete_steps, stepId));
        }

        // on tablets the indicator is hidden
        if (DeviceUtils.isTablet(getContext())) {
            findViewById(R.id.aldavia_indcator_view).setVisibility(View.GONE);
        }

        // Replaces any earlier listener; the indicator follows scroll offsets, while page
        // selection only hides the keyboard.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fractional positions move the indicator between elements. For example, position 2
                // and positionOffset 0.5 give 3.5.
                indicator.setPosition(position+1 + positionOffset); // +1 because the pager position starts with 0
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes a keyboard left open by an input on the page just left.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        // The indicator is captured here so that form callbacks can fill circles without a field.
        pages.setPageListener((page, filled) -> onPageChanged(indicator, page, filled));
        pages.setLocationPicker((location, place, callback) -> {
            startLocationPicker(location, place, callback);
        });

        Tracker.trackScreen("Vorsorge/AldaviaDetail");
    }

    /**
     * Takes a 1-based page number, like the indicator and the arguments.
     */
    public void selectPage(int pageno) {
        pager.setCurrentItem(pageno - 1, true);
    }

    public void setPageListener(PageSelectedListener pageListener) {
        this.pageListener = pageListener;
    }

    public interface PageSelectedListener {
        void onPageSelected(int pageno);
    }

    /**
     * Builds one AldaviaFormFragment per pager position and, as their advance listener, moves the
     * pager on when a page is finished.
     */
    private static class AldaviaPagerAdapter extends FragmentStatePagerAdapter implements AldaviaFormFragment.PageAdvanceListener {

        private final AldaviaForm pages;
        private final ViewPager pager;

        public AldaviaPagerAdapter(FragmentManager fm, AldaviaForm pages, ViewPager pager) {
            super(fm);
            this.pages = pages;
            this.pager = pager;
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps no saved fragment states, so pages are always rebuilt from the
            // shared form.
            return null;
        }

        @Override
        public BaseFragment getItem(int position) {
            // Maps position 0..8 to page 1..9, the only range newInstance accepts.
            AldaviaFormFragment fragment = AldaviaFormFragment.newInstance(position + 1);
            // Handing over the form here saves the fragment from looking it up through its parent
            // in onViewCreated.
            fragment.setPage(pages);
            fragment.setListener(this);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at nine, the same count the indicator is given.
            return 9;
        }

        /**
         * Listener call back when a page is completed.
         */
        @Override
        public void onComplete() {
            // advance to next page
            final int index = pager.getCurrentItem();
            // The index is read before the 250 ms delay, so completing item 3 scrolls to item 4
            // even if the pager moved meanwhile.
            pager.postDelayed(() -> {
                scrollToPage(index);
            }, 250);
        }

        private void scrollToPage(int index) {
            pager.setCurrentItem(index + 1, true);
        }

    }

    /**
     * Scroller whose scrolls last durationFactor times as long as ViewPager asks for.
     */
    public static class SlowPagerScroller extends Scroller {

        /**
         * With 2.0, a 600 ms page scroll takes 1200 ms.
         */
        private double durationFactor = 2.0;

        public SlowPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Replaces ViewPager's private scroller through reflection and reuses its static
         * interpolator, so only the duration changes; on any failure the trace is printed and the
         * default scroller stays.
         */
        public static void install(ViewPager pager) {
            Interpolator interpolator = null;
            try {
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                interpolator = (Interpolator) interpolatorField.get(null);

                scrollerField.set(pager, new SlowPagerScroller(pager.getContext(), interpolator));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The cast truncates, so a 250 ms request becomes 500 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }
}
