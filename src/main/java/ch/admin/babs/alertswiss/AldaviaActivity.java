/*
 * Opens a modal screen that shows one plan through AldaviaDetailFragment. launch packs the plan
 * uuid and a page number into the Intent. onCreate reads them back, builds the fragment and adds
 * it into main_frame_controller.
 */
package ch.admin.babs.alertswiss;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.alerts.ui.DeviceUtils;

import app.fragments.AldaviaDetailFragment;

/**
 * Modal activity containing {@link AldaviaDetailFragment}
 */
public class AldaviaActivity extends FragmentActivity {
    public static void launch(Context context, String uuid, int page) {
        // The extra keys "uuid" and "page" must match the ones onCreate reads.
        context.startActivity(new Intent(context, AldaviaActivity.class)
                .putExtra("uuid", uuid)
                .putExtra("page", page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait, while tablets follow the device orientation.
        setRequestedOrientation(DeviceUtils.isTablet(this)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_modal);

        // A missing "page" extra falls back to 1, and a missing "uuid" extra arrives as null.
        var detailFragment = AldaviaDetailFragment.createPlanFragment(
                getIntent().getStringExtra("uuid"),
                getIntent().getIntExtra("page", 1),
                DeviceUtils.isTablet(this)
        );
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_frame_controller, detailFragment)
                .commit();
    }
}
