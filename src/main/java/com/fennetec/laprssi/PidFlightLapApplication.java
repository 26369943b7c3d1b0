/*
 * Sets up app-wide services at process start and wraps the default shared preferences so the rest
 * of the app can read and write its settings in one place. onCreate plants a file logging tree,
 * starts crash reporting and leak detection, loads the preferences, starts foreground tracking and
 * then starts PidFlightLapService. The stored values cover the connection type, the last Bluetooth
 * device, per-device pilot names, a versioned first-run flag and the license state. getInstance
 * returns null until onCreate has run, and the preference methods need onCreate to have passed the
 * LeakCanary check.
 */
package com.fennetec.laprssi;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.util.FileLoggingTree;
import com.fennetec.laprssi.util.Foreground;
import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;

import timber.log.Timber;

public class PidFlightLapApplication extends Application {

  public static final String PREFERENCE_CONNECTION_TYPE = "lastConnectionType";
  public static final String PREFERENCE_LICENSE_FULL_VERSION = "licenseFullVersion";
  public static final String PREFERENCE_BLUETOOTH_DEVICE_NAME = "lastBluetoothDeviceName";
  public static final String PREFERENCE_BLUETOOTH_DEVICE_MAC = "lastBluetoothDeviceMacAddress";
  public static final String PREFERENCE_BLUETOOTH_DEVICE_TYPE = "lastBluetoothDeviceType";

  public static final int FREE_VERSION_DEVICE_LIMIT = 1;
  public static final int FREE_VERSION_LAP_NUMBER_LIMIT = 3;

  /**
   * Assigned in onCreate so that getInstance can hand out the single application object
   * statically.
   */
  private static PidFlightLapApplication application;

  private SharedPreferences preferences;

  /**
   * Appended to the first-run key, giving "isFirstRun_2"; raising it switches to a new unset key,
   * so isFirstRun turns true again on every install.
   */
  private static int FIRST_RUN_VERSION = 2;

  @Override
  public void onCreate() {
    super.onCreate();
    application = this;

    Timber.plant(new FileLoggingTree(getApplicationContext()));

    Fabric.with(this, new Crashlytics());

    // The analyzer process returns here, so preferences stays null and the service is never
    // started in that process.
    if (LeakCanary.isInAnalyzerProcess(this)) {
      // This process is dedicated to LeakCanary for heap analysis.
      // You should not init your app in this process.
      return;
    }
    LeakCanary.install(this);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    Foreground.init(this);

    startService(new Intent(this, PidFlightLapService.class));
  }

  public static PidFlightLapApplication getInstance() {
    return application;
  }

  public SharedPreferences getPreferences() {
    return preferences;
  }

  public void saveConnectionType(int connectionType) {
    preferences.edit().putInt(PREFERENCE_CONNECTION_TYPE, connectionType).apply();
  }

  public int getConnectionType() {
    // Falls back to Bluetooth when no connection type has been saved yet.
    return preferences.getInt(PREFERENCE_CONNECTION_TYPE, PidFlightLapService.CONNECTION_TYPE_BLUETOOTH);
  }

  public void saveBluetoothDevice(String name, String mac, int type) {
    preferences.edit().putString(PREFERENCE_BLUETOOTH_DEVICE_NAME, name)
        .putString(PREFERENCE_BLUETOOTH_DEVICE_MAC, mac)
        .putInt(PREFERENCE_BLUETOOTH_DEVICE_TYPE, type)
        .apply();
  }

  public String getBluetoothDeviceName() {
    return preferences.getString(PREFERENCE_BLUETOOTH_DEVICE_NAME, "PIDFLIGHT");
  }

  public int getBluetoothDeviceType() {
    return preferences.getInt(PREFERENCE_BLUETOOTH_DEVICE_TYPE, 0);
  }

  public String getTcpHostAddress() {
    return preferences.getString(SettingsActivity.SettingsFragment.PREFERENCE_SERIAL_CONNECTION_WIFI_IP_ADDRESS, "192.168.4.1");
  }

  public int getTcpHostPort() {
    // The settings screen stores the port as a string, so "23" becomes 23; a non-numeric value
    // makes Integer.valueOf throw NumberFormatException.
    return Integer.valueOf(preferences.getString(SettingsActivity.SettingsFragment.PREFERENCE_SERIAL_CONNECTION_WIFI_PORT, "23"));
  }

  /**
   * The key is built from the device id, e.g. id 3 reads "device3PilotName" and defaults to "PILOT
   * 3"; saveTimingDevice writes the same key.
   */
  public void loadTimingDevice(Device device) {
    device.setPilotName(
        preferences.getString("device" + device.getId()  + "PilotName",
          "PILOT " + device.getId()));
  }

  public void saveTimingDevice(Device device) {
    preferences.edit()
        .putString("device" + device.getId()  + "PilotName", device.getPilotName())
        .apply();
  }

  public boolean isFirstRun() {
    // Reads true until firstRunCompleted has stored false under the same versioned key.
    return preferences.getBoolean("isFirstRun_" + FIRST_RUN_VERSION, true);
  }

  public void firstRunCompleted() {
    preferences.edit().putBoolean("isFirstRun_" + FIRST_RUN_VERSION, false).apply();
  }

  public boolean isDebugLogEnabled() {
    return preferences.getBoolean(SettingsActivity.SettingsFragment.PREFERENCE_DEBUG_ENABLE_LOG,  false);
  }

  public boolean isBillingEnabled() {
    // Debug and alpha builds skip billing; isFullVersion mirrors this by treating those builds as
    // licensed.
    return !BuildConfig.BUILD_TYPE.equals("debug") && !BuildConfig.BUILD_TYPE.equals("alpha");
  }

  public boolean isFullVersion() {
    // In other builds the flag written by setFullVersion decides, and it defaults to false.
    return BuildConfig.BUILD_TYPE.equals("debug") || BuildConfig.BUILD_TYPE.equals("alpha") ? true : preferences.getBoolean(PREFERENCE_LICENSE_FULL_VERSION, false);
  }

  public void setFullVersion(boolean fullVersion) {
    preferences.edit().putBoolean(PREFERENCE_LICENSE_FULL_VERSION, fullVersion).apply();
  }
}
