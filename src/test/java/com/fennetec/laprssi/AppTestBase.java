/*
 * Robolectric base for tests that drive the whole app together. before() fetches the application
 * and gives the shadow media player a fixed answer for any sound; startMain() marks the first run
 * done, creates the service, routes MainActivity's bind to that instance and brings the activity
 * up. Tests that need a timing link call wifi(), which starts a TimingDeviceServer, points the
 * Wi-Fi preferences at its port and connects through the menu. after() tears down only what a test
 * created. waitFor() and idle() advance the main looper so posted work can run.
 */
package com.fennetec.laprssi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import timber.log.Timber;
import timingdevice.TimingDeviceServer;

/**
 * Joins the app as the system does: the application from the manifest, the service bound to
 * MainActivity, and, for the Wi-Fi jobs, the timing-device stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PidFlightLapApplication app;
    protected PidFlightLapService service;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected TimingDeviceServer devices;

    @Before
    public void before() {
        // Any data source reports a 100 ms duration and no preparation delay, so sounds the app
        // plays can prepare under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app = (PidFlightLapApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void after() {
        // Each field is still null if the test never reached that step, so every teardown step is
        // guarded; the activity goes down before the service it binds to.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.onDestroy();
        }
        if (devices != null) {
            devices.stop();
        }
        // Removes any Timber trees planted during the test so logging does not carry into the next
        // one.
        Timber.uprootAll();
    }

    protected void pref(String key, String value) {
        // commit() writes synchronously, so the value is stored before the app reads it in the
        // next step.
        app.getPreferences().edit().putString(key, value).commit();
    }

    protected MainActivity startMain() {
        // Without this, MainActivity finishes at once and opens the intro, as the first-run test
        // in ScreensTest shows.
        app.firstRunCompleted();
        service = Robolectric.setupService(PidFlightLapService.class);
        // Routes MainActivity's bindService for this component to the binder of the service
        // created above, so tests and the activity share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PidFlightLapService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work posted during setup, such as delivering the service connection.
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in step with the clock, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // At most 2000 rounds of 10 ms, so about 20 s of looper time pass before the test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real-time pause lets socket and server threads progress between looper
                // steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    protected void menu(int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    /** Answers yes to the confirmation dialog shown last. */
    protected void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Starts the stand-in with the given number of devices and connects to it over Wi-Fi. */
    protected TimingDeviceServer wifi(int count) throws Exception {
        // Port 0 lets the server take a free port, read back below with getPort().
        devices = new TimingDeviceServer(0, count);
        devices.start();
        pref("serialConnectionType", "wifi");
        pref("serialConnectionWifiIpAddress", "127.0.0.1");
        pref("serialConnectionWifiPort", String.valueOf(devices.getPort()));
        // 3 is the type that choosing Wi-Fi in the settings stores, as ScreensTest checks.
        app.saveConnectionType(3);
        startMain();
        menu(R.id.action_timer_connect);
        // Connection alone is not enough; the service must finish initialising the simulated
        // devices.
        waitFor(() -> service.isDevicesInitialised());
        return devices;
    }
}
