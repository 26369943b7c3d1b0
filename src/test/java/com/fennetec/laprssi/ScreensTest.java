/*
 * Tests the screens one by one: the first-run redirect to the intro and back, the main screen's
 * tab titles, pages and empty status bar, the settings' default summaries and the switch to Wi-Fi,
 * the diagnostics report with refresh and send, and the website menu item. Each test builds only
 * the activities it needs with Robolectric; only the main-screen and website tests go through
 * startMain().
 */
package com.fennetec.laprssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fennetec.laprssi.adapter.TabPagerAdapter;
import com.fennetec.laprssi.fragment.DeviceFragment;
import com.fennetec.laprssi.fragment.LapFragment;
import com.fennetec.laprssi.fragment.RaceFragment;
import com.fennetec.laprssi.fragment.RssiFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The screens: first run, main screen, settings, diagnostics and the website item. */
public class ScreensTest extends AppTestBase {

    @Test
    public void firstRunShowsIntroAndDoneOpensMainScreen() {
        // Only create() runs, and firstRunCompleted() is not called, so the app is still on its
        // first run.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        // On a first run MainActivity finishes and starts the intro instead.
        assertTrue(main.get().isFinishing());
        Intent intro = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PidFlightLapIntro.class.getName(), intro.getComponent().getClassName());

        PidFlightLapIntro introActivity = Robolectric.buildActivity(PidFlightLapIntro.class, intro).setup().get();
        // Pressing done clears the first-run flag and opens the main screen.
        introActivity.onDonePressed(null);
        assertFalse(app.isFirstRun());
        assertEquals(MainActivity.class.getName(),
                shadowOf(introActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTabsInOrderAndNotConnectedStatus() {
        startMain();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Titles and page classes are paired by index, in the order the tabs must appear.
        int[] titles = {R.string.tab_device, R.string.tab_laps, R.string.tab_race, R.string.tab_rssi};
        Class<?>[] pages = {DeviceFragment.class, LapFragment.class, RaceFragment.class, RssiFragment.class};
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText());
            // Selecting a tab must move the pager to the same index.
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(pages[i], ((TabPagerAdapter) pager.getAdapter()).getItem(i).getClass());
        }
        // No connection has been made, so the status bar shows not connected and 0 devices.
        assertEquals(activity.getString(R.string.status_bar_not_connected),
                ((TextView) activity.findViewById(R.id.statusDeviceTimer)).getText().toString());
        assertEquals(String.format(activity.getString(R.string.status_bar_device), 0),
                ((TextView) activity.findViewById(R.id.statusDeviceCount)).getText().toString());
    }

    @Test
    public void settingsShowSummariesAndWifiSavesConnectionType() {
        // With fresh preferences the settings show their default values.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ListPreference type = (ListPreference) fragment.findPreference("serialConnectionType");
        assertEquals("Bluetooth", type.getSummary().toString());
        assertEquals("192.168.4.1", fragment.findPreference("serialConnectionWifiIpAddress").getSummary().toString());
        // The port field is disabled while Bluetooth is the connection type.
        assertFalse(fragment.findPreference("serialConnectionWifiPort").isEnabled());
        assertEquals(app.getString(R.string.setting_not_set), fragment.findPreference("raceCountdownAnnouncement").getSummary().toString());

        // Setting the value stores it; the app then saves connection type 3, enables the port
        // field and updates the summary.
        type.setValue("wifi");
        assertEquals(3, app.getConnectionType());
        assertTrue(fragment.findPreference("serialConnectionWifiPort").isEnabled());
        assertEquals("Wi-Fi", type.getSummary().toString());
    }

    @Test
    public void diagnosticsReportsChosenSettingsRefreshesAndSends() {
        // Stored before the activity is built so the first report already contains it.
        pref("serialConnectionWifiPort", "2323");
        DiagnosticActivity diagnostics = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        TextView output = diagnostics.findViewById(R.id.diagnosticOutput);
        assertTrue(output.getText().toString().contains("serialConnectionWifiPort: 2323"));

        pref("serialConnectionWifiPort", "2424");
        // Refresh rebuilds the report from the current preferences, so the old port disappears.
        diagnostics.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(output.getText().toString().contains("serialConnectionWifiPort: 2424"));
        assertFalse(output.getText().toString().contains("2323"));

        diagnostics.findViewById(R.id.diagnosticSend).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(diagnostics).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text sent is exactly the report on screen.
        assertEquals(output.getText().toString(), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void websiteItemSendsViewIntent() {
        startMain();
        menu(R.id.action_website);
        // The website item starts an ACTION_VIEW intent with an http link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http", intent.getData().getScheme());
    }
}
