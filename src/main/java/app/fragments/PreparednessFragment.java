package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.aldavia.form.Tracker;

import app.ui.bottomsheet.BaseFragment;

import ch.admin.babs.alertswiss.R;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import app.alerts.ui.ViewUtils;

import accessibility.OnboardingPageContract;

/**
 * Preparedness screen with two tabs: position 0 is the emergency plan overview and position 1 is
 * the dangers overview.
 */
public class PreparednessFragment extends BaseFragment implements OnboardingPageContract {

    public PreparednessFragment() {
        super(R.layout.fragment_vorbereitung);
    }

    public static BaseFragment newInstance() {
        return new PreparednessFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tab_title_vorbereitung);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // The scrim change is offset by the tab bar height, because the tabs sit under the
        // collapsing toolbar.
        ViewUtils.updateScrimTrigger(collapsingToolbar, getResources().getDimensionPixelSize(R.dimen.tabbar_height));

        ViewPager viewPager = findViewById(R.id.viewpager);
        // The child fragment manager keeps the page fragments nested in this fragment, so they are
        // removed along with it.
        PreparednessFragment.PreparednessPagerAdapter adapter = new PreparednessFragment.PreparednessPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(getView().getWindowToken(), 0);
                if (position == 0) {
                    Tracker.trackScreen("Vorsorge/Aldavia");
                } else {
                    Tracker.trackScreen("Vorsorge/Gefahren");
                }
            }
        });

        TabLayout tabLayout = findViewById(R.id.vorbereitung_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // onPageSelected does not fire for the page shown first, so the initial page is tracked
        // here.
        Tracker.trackScreen("Vorsorge/Aldavia");
    }

    /**
     * Makes the emergency plan tab focusable for accessibility and announces it as focused.
     */
    @Override
    public void focusTitle() {
        TabLayout tabLayout = findViewById(R.id.vorbereitung_tabs);
        final TabLayout.Tab tab = tabLayout.getTabAt(0); // Main emergency plan tab
        // There is no tab until setupWithViewPager has run.
        if (tab == null) return;
        tab.setContentDescription(getString(R.string.aldavia_title_overview));
        final TabLayout.TabView tabView = tab.view;
        tabView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        tabView.setFocusable(View.FOCUSABLE);
        tabView.setFocusableInTouchMode(true);
        // Posted so the focus event goes out after the pending layout pass, not while the tab view
        // is still being set up.
        tabView.post(() -> announceTab(tabView));
    }

    private static void announceTab(TabLayout.TabView tabView) {
        tabView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private class PreparednessPagerAdapter extends FragmentPagerAdapter {

        private PreparednessPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle and getItem. Any other position throws there.
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.aldavia_title_overview);
                case 1:
                    return getString(R.string.gefahren_title_overview);
            }
            throw new IllegalStateException();
        }

        @Override
        public BaseFragment getItem(int position) {
            switch (position) {
                case 0:
                    return EmergencyPlanOverviewFragment.create(false);
                case 1:
                    return DangersOverviewFragment.newInstance();
            }
            throw new IllegalStateException();
        }
    }
}
