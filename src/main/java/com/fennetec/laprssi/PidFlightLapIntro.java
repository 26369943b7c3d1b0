/*
 * Shows the first-run introduction as six AppIntro2 slides with a shared background colour and
 * asks for coarse location along the way. When the user presses Done, it records through
 * PidFlightLapApplication that the first run is finished, closes itself and opens MainActivity.
 */
package com.fennetec.laprssi;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class PidFlightLapIntro extends AppIntro2 {

  private PidFlightLapApplication application;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast throws ClassCastException if the app runs under a different Application class.
    application = (PidFlightLapApplication) getApplicationContext();

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_welcome),
        getString(R.string.intro_welcome_content), R.drawable.logo_pidflight_lap,
        Color.parseColor("#D32F2F")));

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_premium),
        getString(R.string.intro_premium_content),
        R.drawable.welcome_premium, Color.parseColor("#D32F2F")));

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_device),
        getString(R.string.intro_device_content),
        R.drawable.welcome_device, Color.parseColor("#D32F2F")));

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_bluetooth),
        getString(R.string.intro_bluetooth_content),
        R.drawable.welcome_bluetooth, Color.parseColor("#D32F2F")));

    // Ties the coarse location request to slide position 4 so AppIntro asks for it there rather
    // than at launch; Bluetooth scanning on newer Android versions needs this permission.
    askForPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 4);

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_follow),
        getString(R.string.intro_follow_content),
        R.drawable.welcome_facebook, Color.parseColor("#D32F2F")));

    addSlide(AppIntroFragment.newInstance(
        getString(R.string.intro_firmware),
        getString(R.string.intro_firmware_content),
        R.drawable.welcome_firmware, Color.parseColor("#D32F2F")));

    showStatusBar(true);
    // Hiding Skip makes Done the only way out, and Done is the only place that calls
    // firstRunCompleted.
    showSkipButton(false);


  }

  @Override
  public void onDonePressed(Fragment currentFragment) {
    super.onDonePressed(currentFragment);

    // The flag is stored before leaving, so isFirstRun reports false afterwards.
    application.firstRunCompleted();

    // Finishing first removes the intro from the back stack, so Back from MainActivity does not
    // return to it.
    finish();

    startActivity(MainActivity.createIntent(this));
  }
}
