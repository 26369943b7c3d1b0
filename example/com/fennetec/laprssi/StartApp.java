/*
 * Runs the app's launch path under Robolectric by building each activity that the previous one
 * starts, beginning with the package's launch intent, and printing what every screen shows. Before
 * the first activity, the service is created and registered as the answer to binding its
 * component, so MainActivity's bindService gets that instance's binder. The loop ends when an
 * activity starts nothing further.
 */
package com.fennetec.laprssi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric, and prints what each screen shows. The host's part:
 * the application comes from the manifest, the service answers MainActivity's bindService, and
 * the launcher activity is the one the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Every data source MediaPlayer is given gets a 100 ms length and no preparation delay, so
        // sounds the app plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        PidFlightLapApplication app = (PidFlightLapApplication) RuntimeEnvironment.getApplication();
        PidFlightLapService service = Robolectric.setupService(PidFlightLapService.class);
        // The binder comes from the one service instance created above, so every bind to that
        // component reaches the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PidFlightLapService.class), service.onBind(null));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each pass handles one activity; the next intent is whatever that activity started, and a
        // null ends the run.
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            Activity activity = controller.get();
            // As on a device, an activity that finishes in onCreate is not started or resumed.
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            print(activity);
            intent = shadowOf(activity).getNextStartedActivity();
            // The intro starts nothing further until Done is pressed, so the next intent is read
            // again after pressing it.
            if (activity instanceof PidFlightLapIntro) {
                System.out.println("  [Done pressed]");
                ((PidFlightLapIntro) activity).onDonePressed(null);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /**
     * Prints the activity's name; for the main screen it also prints the toolbar title, each tab
     * and the three status bar texts, and for the intro the current slide's title and description.
     */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished at once)" : ""));
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // A finished activity is skipped here, as it was never started or made visible.
        if (toolbar != null && !activity.isFinishing()) {
            System.out.println("  title: " + toolbar.getTitle());
            TabLayout tabs = activity.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("  tab " + i + ": " + tabs.getTabAt(i).getText());
            }
            for (int id : new int[] {R.id.statusDeviceTimer, R.id.statusDeviceCount, R.id.appVersion}) {
                System.out.println("  status bar: " + ((TextView) activity.findViewById(id)).getText());
            }
        } else if (activity instanceof PidFlightLapIntro) {
            System.out.println("  slide: " + ((TextView) activity.findViewById(com.github.paolorotolo.appintro.R.id.title)).getText()
                    + " - " + ((TextView) activity.findViewById(com.github.paolorotolo.appintro.R.id.description)).getText());
        }
    }
}
