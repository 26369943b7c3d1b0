/*
 * Hosts a preference screen inside a toolbar activity: onCreate inflates the layout, makes the
 * toolbar the action bar with an up arrow, and adds the nested SettingsFragment to content_frame
 * when it is empty. The fragment loads the preference XML, caches six preferences by key, and
 * redraws their summaries and enabled states through refreshPreferences, once at creation and
 * again on each shared-preference change while it is resumed. A change to the connection type is
 * also turned from its list value into a service connection constant and passed to the
 * application's saveConnectionType.
 */
package com.fennetec.laprssi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity {
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A fragment restored by the framework after recreation is already in content_frame, so
		// the null check stops a second instance being added over it; on first launch the frame is
		// empty and the fragment is added.
		if (getFragmentManager().findFragmentById(R.id.content_frame) == null) {
			getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow arrives as android.R.id.home and is handled like the back button and
		// reported as consumed; every other item goes to the superclass.
		boolean retval = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, SettingsActivity.class);
		// With CLEAR_TOP, an existing SettingsActivity in the task is brought forward and
		// activities above it are finished, rather than a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * These keys must match the keys in preference_settings, because findPreference in
		 * onCreate looks each preference up by these strings.
		 */
		public static final String PREFERENCE_SERIAL_CONNECTION_TYPE = "serialConnectionType";
		public static final String PREFERENCE_SERIAL_CONNECTION_WIFI_IP_ADDRESS = "serialConnectionWifiIpAddress";
		public static final String PREFERENCE_SERIAL_CONNECTION_WIFI_PORT = "serialConnectionWifiPort";
		public static final String PREFERENCE_RACE_COUNTDOWN_ANNOUNCEMENT = "raceCountdownAnnouncement";
		public static final String PREFERENCE_RACE_COUNTDOWN_INTERVAL = "raceCountdownInterval";
		public static final String PREFERENCE_RACE_COUNTDOWN_TYPE = "raceCountdownType";
		public static final String PREFERENCE_DEBUG_ENABLE_LOG = "debugEnableLog";
		private ListPreference preferenceSerialConnectionType;
		private EditTextPreference serialConnectionWifiIpAddress;
		private EditTextPreference serialConnectionWifiPort;
		private EditTextPreference preferenceRaceCountdownAnnouncement;
		private ListPreference preferenceRaceCountdownInterval;
		private ListPreference preferenceRaceCountdownType;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preference_settings);
			// Each cast requires the XML entry under that key to be of the matching preference
			// type, and refreshPreferences below reads all six fields, so it has to run after they
			// are assigned.
			preferenceSerialConnectionType = (ListPreference) findPreference(PREFERENCE_SERIAL_CONNECTION_TYPE);
			serialConnectionWifiIpAddress = (EditTextPreference) findPreference(PREFERENCE_SERIAL_CONNECTION_WIFI_IP_ADDRESS);
			serialConnectionWifiPort = (EditTextPreference) findPreference(PREFERENCE_SERIAL_CONNECTION_WIFI_PORT);
			preferenceRaceCountdownAnnouncement = (EditTextPreference) findPreference(PREFERENCE_RACE_COUNTDOWN_ANNOUNCEMENT);
			preferenceRaceCountdownInterval = (ListPreference) findPreference(PREFERENCE_RACE_COUNTDOWN_INTERVAL);
			preferenceRaceCountdownType = (ListPreference) findPreference(PREFERENCE_RACE_COUNTDOWN_TYPE);
			refreshPreferences();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registration here and removal in onPause limit change callbacks to the resumed
			// period; onCreate's refresh covers the state the screen opens with.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The refresh runs first for any key, so summaries and enabled flags match the new
			// value. Only "bluetooth", "usb" and "wifi" are saved; for example "wifi" saves
			// CONNECTION_TYPE_TCP, and any other value saves nothing.
			refreshPreferences();
			if (key.equals(PREFERENCE_SERIAL_CONNECTION_TYPE)) {
				String connectionType = sharedPreferences.getString(key, getString(R.string.setting_connection_type_default_value));
				switch (connectionType) {
					case "bluetooth":
						PidFlightLapApplication.getInstance().saveConnectionType(PidFlightLapService.CONNECTION_TYPE_BLUETOOTH);
						break;
					case "usb":
						PidFlightLapApplication.getInstance().saveConnectionType(PidFlightLapService.CONNECTION_TYPE_USB);
						break;
					case "wifi":
						PidFlightLapApplication.getInstance().saveConnectionType(PidFlightLapService.CONNECTION_TYPE_TCP);
						break;
				}
			}
		}

		/**
		 * List preferences show their entry label rather than the stored value. The IP address and
		 * port are enabled only while the connection value is "wifi". An interval value of "0"
		 * disables both the countdown announcement and the countdown type, and any other interval
		 * enables them. An empty announcement text shows the setting_not_set string instead.
		 */
		private void refreshPreferences() {
			preferenceSerialConnectionType.setSummary(preferenceSerialConnectionType.getEntry());
			serialConnectionWifiIpAddress.setSummary(serialConnectionWifiIpAddress.getText());
			serialConnectionWifiIpAddress.setEnabled(preferenceSerialConnectionType.getValue().equals("wifi"));

			serialConnectionWifiPort.setSummary(serialConnectionWifiPort.getText());
			serialConnectionWifiPort.setEnabled(preferenceSerialConnectionType.getValue().equals("wifi"));

			preferenceRaceCountdownAnnouncement.setSummary(!preferenceRaceCountdownAnnouncement.getText().isEmpty() ? preferenceRaceCountdownAnnouncement.getText() : getString(R.string.setting_not_set));
			preferenceRaceCountdownAnnouncement.setEnabled(!preferenceRaceCountdownInterval.getValue().equals("0"));

			preferenceRaceCountdownInterval.setSummary(preferenceRaceCountdownInterval.getEntry());

			preferenceRaceCountdownType.setSummary(preferenceRaceCountdownType.getEntry());
			preferenceRaceCountdownType.setEnabled(!preferenceRaceCountdownInterval.getValue().equals("0"));
		}
	}
}
