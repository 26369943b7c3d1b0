/*
 * Hosts the main screen: four swipeable tabs, a status bar and a menu that drives a timer device
 * through PidFlightLapService. The activity binds to the service on each resume and unbinds on
 * each pause; onServiceConnected sets up the transport stored in the application and syncs the
 * connected flag. Between onStart and onStop it receives EventBus events. Connection events update
 * the flag through initConnect, which redraws the menu and status bar, and MSP status events
 * refresh the status bar. Menu actions send MSP requests through the service queue, and these are
 * dropped unless connected. On first run it opens the intro and finishes.
 */
package com.fennetec.laprssi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fennetec.laprssi.adapter.TabPagerAdapter;
import com.fennetec.laprssi.events.ConnectionEvent;
import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.fragment.BillingFragment;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.serial.MspSerialData;
import com.fennetec.laprssi.serial.MspSerialProtocol;
import com.fennetec.laprssi.serial.connection.BluetoothConnectionAdapter;
import com.fennetec.laprssi.util.Util;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity
        extends RxAppCompatActivity
        implements ServiceConnection
{
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tab positions. onCreate inserts each tab at its constant, and tab selection passes the tab
     * position straight to the ViewPager, so each constant is also the page index.
     */
    public static final int TAB_DEVICE = 0;

    public static final int TAB_LAP = 1;

    public static final int TAB_RACE = 2;

    public static final int TAB_RSSI = 3;

    /**
     * Positions of items in R.menu.main. updateMenu looks items up with menu.getItem by position,
     * so these must follow the item order in that menu resource.
     */
    private static final int MENU_ITEM_TIMER_START = 0;

    private static final int MENU_ITEM_TIMER_RESET = 1;

    private static final int MENU_ITEM_CONNECTION = 2;

    /**
     * Holds the result of bindService in onResume and is reset in onPause, so it is true only
     * while a binding is held.
     */
    private boolean isServiceBound;

    /**
     * Changed only by initConnect; it gates MSP requests, reset, the disconnect dialog and the
     * connected state of the menu and status bar.
     */
    private boolean connected = false;

    /**
     * Set in onCreateOptionsMenu; until then updateMenu does nothing.
     */
    private Menu menu;

    private PidFlightLapApplication application;

    /**
     * Set in onServiceConnected and cleared only in onServiceDisconnected. onPause does not clear
     * it, which is why isServiceAvailable also checks isServiceBound.
     */
    private PidFlightLapService service;

    private int connectionType;

    private TextView mStatusBarDevice;

    private TextView mStatusBarDeviceCount;

    private TextView mAppVersion;

    /**
     * ActionBar
     */
    private Toolbar toolbar;

    /**
     * TabLayout
     */
    private TabLayout tabLayout;

    /**
     * ViewPager
     */
    private ViewPager viewPager;

    /** Swiping pages */
    private TabPagerAdapter viewPagerAdapter;

    /**
     * Shared by displayProgress and hideProgress; a dialog is reused while it is showing.
     */
    public MaterialDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (PidFlightLapApplication) getApplicationContext();

        // On first run the intro replaces this screen and the else branch is skipped, so none of
        // the views below are looked up.
        if (application.isFirstRun()) {
            startActivity(new Intent(this, PidFlightLapIntro.class));
            finish();
        } else {
            mAppVersion = (TextView) findViewById(R.id.appVersion);
            mStatusBarDevice = (TextView) findViewById(R.id.statusDeviceTimer);
            mStatusBarDeviceCount = (TextView) findViewById(R.id.statusDeviceCount);
            mAppVersion.setText("v2.1.4");

            toolbar = (Toolbar) findViewById(R.id.main_toolbar);

            setSupportActionBar(toolbar);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            viewPager = (ViewPager) findViewById(R.id.viewpager);

            // Create tabs title
            final TabLayout.Tab tabLaps = tabLayout.newTab();
            final TabLayout.Tab tabDevice = tabLayout.newTab();
            final TabLayout.Tab tabRssi = tabLayout.newTab();
            final TabLayout.Tab tabRace = tabLayout.newTab();

            tabLaps.setText(R.string.tab_laps);
            tabDevice.setText(R.string.tab_device);
            tabRssi.setText(R.string.tab_rssi);
            tabRace.setText(R.string.tab_race);

            // Add tabs to tab layout
            tabLayout.addTab(tabDevice, TAB_DEVICE);
            tabLayout.addTab(tabLaps, TAB_LAP);
            tabLayout.addTab(tabRace, TAB_RACE);
            tabLayout.addTab(tabRssi, TAB_RSSI);

            // Set tab title text color
            tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.tab_selector));
            tabLayout.setSelectedTabIndicatorColor(
                ContextCompat.getColor(this, R.color.indicator)
            );

            // The page count comes from the tab layout, so this must follow the addTab calls; here
            // it is 4.
            viewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

            viewPager.setAdapter(viewPagerAdapter);
            // Keeps tabs and pages in step both ways: swiping a page selects its tab, and
            // selecting a tab moves the pager to the same position.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        if (event.isConnected()) {
            connectionType = event.getConnectionType();

            if (event.getConnectionType() == PidFlightLapService.CONNECTION_TYPE_BLUETOOTH) {
                Toast.makeText(
                    getApplicationContext(),
                    String.format(getString(R.string.bluetooth_connected), event.getBtName(), event.getBtMacAddress()),
                    Toast.LENGTH_SHORT
                ).show();
            } else if (event.getConnectionType() == PidFlightLapService.CONNECTION_TYPE_TCP) {
                Toast.makeText(
                    getApplicationContext(),
                    String.format(getString(R.string.wifi_connected), event.getTcpHostAddress(), event.getTcpHostPort()),
                    Toast.LENGTH_SHORT
                ).show();
            } else if (event.getConnectionType() == PidFlightLapService.CONNECTION_TYPE_USB) {
                Toast.makeText(getApplicationContext(), getString(R.string.usb_connected), Toast.LENGTH_SHORT).show();
            }

            initConnect(true);
        } else if (event.isConnectionFailed()) {
            initConnect(false);

            Toast.makeText(getApplicationContext(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
        } else if (event.isDisconnected()) {
            initConnect(false);

            Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMspEvent(MspEvent event) {
        // Only status and device id responses refresh the status bar; every other code is
        // ignored here.
        if (event.getCode() == MspSerialProtocol.MSP_STATUS || event.getCode() == MspSerialProtocol.MSP_SET_DEVICE_ID) {
            updateStatusBar();
        }
    }

    /**
     * The flag is stored before isConnected is tested, so device settings are requested only when
     * the new state is connected. The menu and status bar are then redrawn from the new state.
     */
    private void initConnect(boolean connected) {
        this.connected = connected;

        if (isConnected()) {
            getService().readDeviceSettings();
        }

        updateMenu();
        updateStatusBar();
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the billing fragment when it is attached. Any result with data is also
        // broadcast for BluetoothConnectionAdapter, which is how the Bluetooth picker started in
        // doConnect reports its choice. A result with null data is not broadcast.
        BillingFragment billingFragment = (BillingFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBilling);

        if (billingFragment != null) {
            billingFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (data != null) {
            sendBroadcast(BluetoothConnectionAdapter.createIntent(requestCode, resultCode, data.getExtras()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStop, so subscriber methods receive events only while the
        // activity is started; EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so that updateMenu can change icons and visibility later, for example after a
        // connection event.
        this.menu = menu;

        updateMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_timer_start:
                // The start item is visible only while connected, and sendMspRequest also drops
                // the request otherwise.
                sendMspRequest(new MspSerialData(MspSerialProtocol.MSP_START));
                break;
            case R.id.action_timer_reset:
                doReset();
                break;
            case R.id.action_timer_connect:
                doConnect();
                break;
            case R.id.action_settings:
                startActivity(SettingsActivity.createIntent(MainActivity.this));
                break;
            case R.id.action_website:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/lap-timer/")));
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Returns null before the first onServiceConnected and after onServiceDisconnected.
     */
    public PidFlightLapService getService() {
        return service;
    }

    /**
     * When connected, asks for confirmation and then disconnects. Otherwise, once the service is
     * bound, the action depends on the configured transport. Bluetooth first opens a device
     * picker, whose result arrives in onActivityResult. USB and TCP connect directly.
     */
    private void doConnect() {
        if (isConnected()) {
            new MaterialDialog.Builder(this).title(R.string.dialog_disconnect_timer_title).content(R.string.dialog_disconnect_timer_description).positiveText(R.string.dialog_yes).negativeText(R.string.dialog_no).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    getService().disconnect();
                }
            }).show();
        } else if (isServiceAvailable()) {
            // If the service is not bound, the connect action does nothing.
            if (getService().isConnectionBluetooth()) {
                final Intent intent = new Intent(getApplicationContext(), BluetoothDeviceListActivity.class);
                // The picker's result comes back through onActivityResult with this request code
                // and is forwarded in the broadcast there.
                startActivityForResult(intent, 384);
            } else if (getService().isConnectionUsb() || getService().isConnectionTcp()) {
                getService().connect();
            }

        }
    }

    /**
     * Does nothing when not connected; otherwise the reset request is sent only after the user
     * confirms, with the default timeout.
     */
    private void doReset() {
        if (isConnected()) {
            new MaterialDialog.Builder(this).title(R.string.dialog_reset_timer_title).content(R.string.dialog_reset_timer_description).positiveText(R.string.dialog_yes).negativeText(R.string.dialog_no).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    sendMspRequest(new MspSerialData(MspSerialProtocol.MSP_RESET));
                }
            }).show();
        }
    }

    /**
     * Queues the request on the service only while connected; otherwise it is dropped with no
     * feedback. The timeout is passed through unchanged.
     */
    public void sendMspRequest(MspSerialData mspSerialData, final int timeout) {
        if (isConnected()) {
            getService().queueRequestMsp(mspSerialData, timeout);
        }
    }

    /**
     * Uses a timeout of 100 for the queued request.
     */
    public void sendMspRequest(MspSerialData mspSerialData) {
        sendMspRequest(mspSerialData, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding on every pause means onServiceConnected runs again on each resume,
        // re-initialising the transport and resyncing the connected flag.
        if (this.isServiceBound) {
            unbindService(this);

            this.isServiceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE starts the service if it is not running; a false result leaves
        // isServiceBound false, so isServiceAvailable stays false.
        this.isServiceBound = bindService(new Intent(this, PidFlightLapService.class),
                this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        this.service = ((PidFlightLapService.PidFlightLapServiceBinder) serviceBinder).getService();

        connectionType = application.getConnectionType();

        // A stored type other than Bluetooth, USB or TCP initialises no transport.
        switch (connectionType) {
            case PidFlightLapService.CONNECTION_TYPE_BLUETOOTH:
                this.service.initBluetooth();
                break;
            case PidFlightLapService.CONNECTION_TYPE_USB:
                this.service.initUsb();
                break;
            case PidFlightLapService.CONNECTION_TYPE_TCP:
                this.service.initTcp();
                break;
        }

        // Syncs the flag with the service's actual state, so returning to the screen with a live
        // link shows it as connected and rereads device settings.
        this.initConnect(this.service.isConnected());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The framework calls this when the connection is lost unexpectedly, not after
        // unbindService.
        this.service = null;
    }

    private boolean isServiceAvailable() {
        return this.isServiceBound && this.service != null;
    }

    /**
     * When connected, the connection item shows a cancel icon and start and reset are shown.
     * Otherwise start and reset are hidden, and the connection icon matches the configured
     * transport only when the service is available; if it is not, the icon is left as it was.
     */
    private void updateMenu() {
        if (menu != null) {
            if (isConnected()) {
                menu.getItem(MENU_ITEM_CONNECTION).setIcon(getResources().getDrawable(R.drawable.ic_cancel_white_24dp));
                menu.getItem(MENU_ITEM_TIMER_START).setVisible(true);
                menu.getItem(MENU_ITEM_TIMER_RESET).setVisible(true);
            } else {
                if (isServiceAvailable()) {
                    if (getService().isConnectionBluetooth()) {
                        menu.getItem(MENU_ITEM_CONNECTION).setIcon(getResources().getDrawable(R.drawable.ic_bluetooth_white_24dp));
                    } else if (getService().isConnectionUsb()) {
                        menu.getItem(MENU_ITEM_CONNECTION).setIcon(getResources().getDrawable(R.drawable.ic_usb_white_24dp));
                    } else if (getService().isConnectionTcp()) {
                        menu.getItem(MENU_ITEM_CONNECTION).setIcon(getResources().getDrawable(R.drawable.ic_wifi_white_24dp));
                    }
                }

                menu.getItem(MENU_ITEM_TIMER_START).setVisible(false);
                menu.getItem(MENU_ITEM_TIMER_RESET).setVisible(false);
            }
        }
    }

    private void updateStatusBar() {
        if (isConnected()) {
            // [0] = device status, [1] = time status
            int[] devicesStatus = getService().getDevicesStatus();

            mStatusBarDevice.setText(Util.getDeviceStatus(this, devicesStatus[0]));

            // When the device status counts as timing, the time status is appended in parentheses,
            // giving text of the form "status (time)".
            if (Device.isTiming(devicesStatus[0])) {
                mStatusBarDevice.append(" (" + Util.getTimeStatus(this, devicesStatus[1]) + ")");
            }

            mStatusBarDeviceCount.setText(
                    String.format(
                            getString(R.string.status_bar_device),
                            getService().getDeviceCount()
                    )
            );
        } else {
            mStatusBarDevice.setText(R.string.status_bar_not_connected);

            // Not connected always shows a device count of 0, whatever the service last reported.
            mStatusBarDeviceCount.setText(String.format(getString(R.string.status_bar_device), 0));
        }
    }

    /**
     * Creates a new indeterminate dialog only when none is showing, so a call while one is up
     * keeps the existing title and content.
     */
    public void displayProgress(String title, String content) {
        if (mProgressDialog == null || ! mProgressDialog.isShowing()) {
            mProgressDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(content)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .show()
            ;
        }
    }

    public void hideProgress() {
        // Does nothing when no dialog exists or it is already dismissed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public static Intent createIntent(Context mContext) {
        Intent mIntent = new Intent(mContext, MainActivity.class);
        // With clear-top, any activities above an existing MainActivity in the task are finished
        // when this intent is used, as the Up action in the diagnostic screen does.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return mIntent;
    }
}
