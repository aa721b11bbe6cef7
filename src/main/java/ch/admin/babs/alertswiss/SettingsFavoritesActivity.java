/*
 * Hosts the favorites settings screen inside the shared modal layout. Phones are locked to
 * portrait, while tablets may rotate. On a fresh start it adds a SettingsFavoritesFragment created
 * with newInstance(false) into the main frame.
 */
package ch.admin.babs.alertswiss;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ch.admin.babs.alertswiss.R;

import app.alerts.ui.DeviceUtils;

import app.fragments.SettingsFavoritesFragment;

public class SettingsFavoritesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Unspecified orientation lets the system decide on tablets; every other device is held in
        // portrait.
        setRequestedOrientation(DeviceUtils.isTablet(this)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_modal);

        // After recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a duplicate.
        if (savedInstanceState == null) {
            SettingsFavoritesFragment fragment = SettingsFavoritesFragment.Companion.newInstance(false);
            getSupportFragmentManager().beginTransaction().add(R.id.main_frame_controller, fragment).commit();
        }
	}

}
