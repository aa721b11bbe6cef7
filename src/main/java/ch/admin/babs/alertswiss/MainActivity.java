/*
 * Hosts the app's tabbed main screen: a map fragment kept in its own container and a swappable
 * content fragment, switched by a tab bar. On a fresh start it sends the user to onboarding until
 * a stored flag says onboarding is done; otherwise it adds the map and the Meldungen fragment.
 * Intents carrying one of four known extras reset navigation to the home tab and schedule a
 * refresh of the shared StatusMessageManager. That manager is started in onStart, has its
 * scheduled refresh cancelled in onStop and is cleared in onDestroy. A stored last-activity time
 * sends the user back home after thirty idle minutes.
 */
package ch.admin.babs.alertswiss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import alerts.CapUpdateResultHelper;
import alerts.StatusMessageManager;

import app.alerts.ui.DeviceUtils;
import app.alerts.ui.InsetsConsumer;
import app.fragments.NewsFragment;
import app.fragments.PreparednessFragment;
import app.fragments.SettingsFragment;
import app.push.PushManagerProvider;
import pushdatabase.PushDatabaseProvider;
import app.warnungen.WarnungenMapFragment;
import app.warnungen.WarningsViewModel;

import ch.admin.babs.alertswiss.onboarding.OnboardingActivity;
import ch.admin.babs.alertswiss.push.PermissionCheckJobService;
import ch.admin.babs.alertswiss.push.PushService;
import ch.admin.babs.alertswiss.view.TabbarView;

import notifications.NotificationHelper;

import accessibility.AccessibilityState;
import accessibility.OnboardingPageContract;

import meldungen.MeldungenFragment;
import tabs.TabItem;

import com.google.android.youtube.player.YouTubeIntents;

public class MainActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Static so that getCapLoaderManager and reloadLoaderManagerIfExists reach it without an
     * activity instance; it is set in each full onCreate and nulled in onDestroy, so static
     * callers must allow for null.
     */
    private static StatusMessageManager loaderManager;
    private static String TAG = MainActivity.class.getSimpleName();

    private WarningsViewModel viewModel;
    /**
     * Resource id of the tab whose fragment is shown; 0 until onCreate or onRestoreInstanceState
     * sets it.
     */
    private int selectedTab;
    private TabbarView tabbar;

    /**
     * Clears the back stack and selects the Meldungen tab.
     */
    private void returnToHome() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no pushed screen stays
        // above the tab content.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        tabbar.updateTabSelection(R.id.tab_meldungen, true);
    }

    public static StatusMessageManager getCapLoaderManager() {
        return loaderManager;
    }

    private int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Checks the extras in a fixed order and acts only on the first one present. The two
     * message-identifier branches also report the delete-or-click result through
     * CapUpdateResultHelper and hand the identifier to the view model before going home. Relies on
     * viewModel and tabbar already being set, which onCreate does before its call.
     */
    private void handleIntent(Intent intent) {
        boolean handled = true;
        if (intent.hasExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_FAVORITE_MELDUNG_IDENTIFIER")) {
            Log.d(TAG, "Got intent extra EXTRA_FAVORITE_MELDUNG_IDENTIFIER with content: " + intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_FAVORITE_MELDUNG_IDENTIFIER"));
            CapUpdateResultHelper.sendStatistics(PushManagerProvider.getPushManager(this).deleteOrClickedPushMessage(intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_FAVORITE_MELDUNG_IDENTIFIER")));
            viewModel.setPushId(intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_FAVORITE_MELDUNG_IDENTIFIER"));
            returnToHome();
        } else if (intent.hasExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_GPS_MELDUNG_IDENTIFIER")) {
            Log.d(TAG, "Got intent extra EXTRA_GPS_MELDUNG_IDENTIFIER with content: " + intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_GPS_MELDUNG_IDENTIFIER"));
            // Same handling as the branch above, except that the result comes from the push
            // database rather than the push manager.
            CapUpdateResultHelper.sendStatistics(PushDatabaseProvider.getPushDatabase(this).deleteOrClickedPushMessage(intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_GPS_MELDUNG_IDENTIFIER")));
            viewModel.setPushId(intent.getStringExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_GPS_MELDUNG_IDENTIFIER"));
            returnToHome();
        } else if (intent.hasExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_TEST_MELDUNG")) {
            Log.d(TAG, "Got intent extra EXTRA_TEST_MELDUNG with content: " + intent.getBooleanExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_TEST_MELDUNG", false));
            returnToHome();
        } else if (intent.hasExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_PERMISSIONS_ID")) {
            Log.d(TAG, "Got intent extra EXTRA_PERMISSIONS_ID");
            returnToHome();
        } else {
            handled = false;
        }
        // The refresh is posted to the content view, so it runs on the UI thread after the current
        // work finishes rather than inside this call.
        if (handled) {
            findViewById(R.id.main_frame_controller).post(MainActivity::refreshLoaders);
        }
        // Replaces the activity's intent with an empty one, so later getIntent() reads do not see
        // these extras again.
        setIntent(new Intent());
        // Re-syncs the tab bar's highlight with selectedTab; the null check covers a call made
        // before the tab bar is looked up.
        if (tabbar != null) {
            tabbar.setTabSelected(getSelectedTab());
        }
    }

    /**
     * Reads the flag written by setOnboardingCompleted; false when it was never written.
     */
    public static boolean isOnboardingCompleted(Context context) {
        return context.getSharedPreferences("onboarding", MODE_PRIVATE)
                .getBoolean("completed", false);
    }

    private static void refreshLoaders() {
        loaderManager.refresh();
    }

    /**
     * Swaps the content fragment for the given tab. Re-selecting the current tab does nothing,
     * except for Meldungen, which is rebuilt and resets the back stack: tapping News while on News
     * returns early, but tapping Meldungen while on Meldungen replaces the fragment again.
     */
    private void selectTab(int tabId) {
        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();

        boolean selectedHome = tabId == R.id.tab_meldungen;


        if (getSelectedTab() == tabId && !selectedHome)
            return;

        setSelectedTab(tabId);

        switch (tabId) {
            case R.id.tab_meldungen -> {
                fragment = MeldungenFragment.newInstance();
                // The map sits in its own container and is not replaced; only its GPS status is
                // updated.
                Fragment mapFragment = fragmentManager.findFragmentByTag("warnungenMapFragment");
                if (mapFragment instanceof WarnungenMapFragment) {
                    ((WarnungenMapFragment) mapFragment).updateGpsStatus();
                }

                // Undoes updateMapAccessibility, so the map and the fragments already attached
                // become visible to accessibility services again; the new fragment is not attached
                // yet and is not touched here.
                for (Fragment f : fragmentManager.getFragments()) {
                    View view = f.getView();
                    if (view != null) {
                        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }
                }
            }
            case R.id.tab_news -> {
                fragment = NewsFragment.newInstance();
                updateMapAccessibility();
            }
            case R.id.tab_settings -> {
                fragment = SettingsFragment.newInstance();
                updateMapAccessibility();
            }
            case R.id.tab_vorbereitung -> {
                fragment = PreparednessFragment.newInstance();
                updateMapAccessibility();
            }
            // Only the four tab ids added in onCreate reach a valid case.
            default -> throw new IllegalArgumentException("Unknown tab ID");
        }

        if (fragmentArguments != null) {
            fragment.setArguments(fragmentArguments);
        }


        // Clears any screens pushed on top of the old tab before replacing it, so back does not
        // lead into the previous tab's pushed screens.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fragmentManager
                .beginTransaction()
                .replace(R.id.main_frame_controller, fragment);

        // Pages implementing OnboardingPageContract get focusTitle only when AccessibilityState
        // reports enabled.
        if (fragment instanceof OnboardingPageContract onboardingPageFragment && AccessibilityState.isEnabled(getApplicationContext())) {
            // runOnCommit defers focusTitle until the transaction has run and the fragment has
            // been added.
            ft.runOnCommit(onboardingPageFragment::focusTitle);
        }

        ft.commit();
    }

    /**
     * Stores the current wall-clock time that onResumeFragments compares against; called from
     * onStop and on every back stack change.
     */
    private void saveLastActivityTime() {
        getSharedPreferences("last_activity", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_activity", System.currentTimeMillis())
                .apply();
    }

    private void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    private Bundle fragmentArguments = null;

    /**
     * Does nothing when no activity has created a manager or onDestroy has cleared it; otherwise
     * it uses postRefresh, not the direct refresh that handleIntent posts.
     */
    public static void reloadLoaderManagerIfExists() {
        Log.d(TAG, "reloadCapLoaderManagerIfItExists");

        if (loaderManager != null) {
            loaderManager.postRefresh();
            Log.d(TAG, "reloadCapLoaderManagerIfItExists reloaded");
        }
    }

    /**
     * Hides the map and all its descendants from accessibility services while a non-map tab is
     * shown; returns quietly if the map fragment is missing or has no view yet.
     */
    private void updateMapAccessibility() {
        Fragment mapFragment = getSupportFragmentManager().findFragmentByTag("warnungenMapFragment");
        if (mapFragment instanceof WarnungenMapFragment) {
            View mapView = ((WarnungenMapFragment) mapFragment).getView();
            if (mapView == null) return;
            mapView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * apply() writes to disk asynchronously, but isOnboardingCompleted sees the new value at once
     * through the in-memory preferences.
     */
    public static void setOnboardingCompleted(Context context, boolean completed) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("onboarding", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("completed", completed);
        editor.apply();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(TAG, "onResumeFragments");
        var sp = getSharedPreferences("last_activity", Context.MODE_PRIVATE);
        // Defaulting to now means a missing timestamp never counts as stale.
        long lastActivity = sp.getLong("last_activity", System.currentTimeMillis());
        // 30 * 60 * 1000 is 1,800,000 ms. A time saved at t and a resume at t plus 31 minutes
        // gives a gap of 1,860,000 ms, so the user is sent home.
        if (lastActivity < System.currentTimeMillis() - 30 * 60 * 1000) {
            returnToHome();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets may rotate freely; other devices are held in portrait.
        setRequestedOrientation(DeviceUtils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // Edge to edge (Android 15 / API level 35)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            var parent = (ViewGroup) findViewById(R.id.activity_main_view_group);
            ViewCompat.setOnApplyWindowInsetsListener(parent, (v, windowInsets) -> applyWindowInsets(parent, v, windowInsets));
        }

        // Only on a fresh start; after recreation the fragment manager restores the map and
        // content fragments itself, and selectedTab comes from onRestoreInstanceState.
        if (savedInstanceState == null) {
            var fm = getSupportFragmentManager();
            if (!isOnboardingCompleted(this)) {
                OnboardingActivity.Companion.start(this);
                // Finishing and returning here skips all setup below, so this instance gets no tab
                // bar, manager or listeners.
                finish();
                return;
            }
            Fragment meldungenFragment = MeldungenFragment.newInstance();

            // The tag is how selectTab and updateMapAccessibility find the map later.
            fm.beginTransaction().add(R.id.map_frame_container, WarnungenMapFragment.newInstance(), "warnungenMapFragment").commit();
            fm
                    .beginTransaction()
                    .add(R.id.main_frame_controller, meldungenFragment)
                    .commit();

            setSelectedTab(R.id.tab_meldungen);
        }

        tabbar = findViewById(R.id.bottom_navigation);

        // These ids must match the cases in selectTab, which throws on any other id.
        tabbar.addTab(new TabItem(R.id.tab_meldungen, R.drawable.ic_tab_meldungen_on, R.drawable.ic_tab_meldungen_off, R.string.tab_title_meldungen));
        tabbar.addTab(new TabItem(R.id.tab_vorbereitung, R.drawable.ic_tab_vorsorge_on, R.drawable.ic_tab_vorsorge_off, R.string.tab_title_vorbereitung));
        tabbar.addTab(new TabItem(R.id.tab_news, R.drawable.ic_tab_blog_on, R.drawable.ic_tab_blog_off, R.string.tab_title_news));
        tabbar.addTab(new TabItem(R.id.tab_settings, R.drawable.ic_tab_einstellungen_on, R.drawable.ic_tab_einstellungen_off, R.string.tab_title_settings));

        // Every back stack change counts as user activity for the idle check in onResumeFragments.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        tabbar.setOnChangeTabListener(MainActivity.this::selectTab);


        InsetsConsumer.install(findViewById(R.id.main_frame_controller));


        // Created before handleIntent, whose posted refresh calls this manager.
        loaderManager = new StatusMessageManager(this);
        // Must exist before handleIntent, which passes message identifiers to it.
        viewModel = new ViewModelProvider(this).get(WarningsViewModel.class);
        handleIntent(getIntent());

        PermissionCheckJobService.scheduleJob(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState.
        outState.putInt("selectedTab", getSelectedTab());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored together with the tab bar's own selection. Not in onCreate, whose intent
        // handling would then build the restored tab's fragments again.
        setSelectedTab(savedInstanceState.getInt("selectedTab"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that the static field stops pointing at this activity's manager once the
        // activity is destroyed.
        loaderManager = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with cancelScheduledRefresh in onStop.
        loaderManager.start();

        PushService.registerWithServer(this, false);

        NotificationHelper.getInstance(this).sync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        loaderManager.cancelScheduledRefresh();

        saveLastActivityTime();
    }

    /**
     * Plays the video whose id is in a string resource. It uses the YouTube app's play intent with
     * options when that intent can be resolved, and otherwise a plain ACTION_VIEW intent for the
     * watch URL.
     */
    public void showAldaviaYoutubeVideo(View view) {
        String videoId = this.getString(R.string.aldavia_video_id);

        Intent intent = YouTubeIntents.canResolvePlayVideoIntentWithOptions(this) ?
                YouTubeIntents.createPlayVideoIntentWithOptions(this, videoId, true, true) :
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));

        this.startActivity(intent);
    }

    @Override
    public void onBackStackChanged() {
        saveLastActivityTime();
    }

    /**
     * Pads the root view by the system bar insets so content stays clear of the bars, and returns
     * the insets unconsumed so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(ViewGroup parent, View v, WindowInsetsCompat windowInsets) {
        var systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        parent.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

        return windowInsets;
    }
}
