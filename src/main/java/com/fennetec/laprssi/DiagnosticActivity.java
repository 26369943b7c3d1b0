/*
 * Builds a plain-text diagnostic report in a TextView and lets the user email it. onCreate looks
 * up the views and the USB manager, then runs doDiagnostics. doDiagnostics clears the text and
 * appends, in turn, the debug log path and size, selected settings, build details and every
 * attached USB device with its interfaces and endpoints, using printNewLine, printSeparator and
 * printUsbDevice. The refresh menu item reruns the same pass. sendDiagnosticReport sends whatever
 * text the view holds at that moment, plus the log file when it exists, through a share chooser.
 */
package com.fennetec.laprssi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetec.laprssi.util.FileLoggingTree;
import com.mikepenz.iconics.view.IconicsCompatButton;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagnosticActivity extends AppCompatActivity {
    // Preference keys included in the diagnostic output
    private static final List<String> settingKeys = Arrays.asList(
        SettingsActivity.SettingsFragment.PREFERENCE_SERIAL_CONNECTION_TYPE,
        SettingsActivity.SettingsFragment.PREFERENCE_SERIAL_CONNECTION_WIFI_IP_ADDRESS,
        SettingsActivity.SettingsFragment.PREFERENCE_SERIAL_CONNECTION_WIFI_PORT,
        SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_INTERVAL,
        SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_ANNOUNCEMENT,
        SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_TYPE
    );

    /**
     * Obtained in onCreate before the first doDiagnostics call, which reads its device list.
     */
    private UsbManager usbManager;

    /**
     * Root content view, used only as the anchor for the refresh Snackbar.
     */
    private View parentView;

    /**
     * Sole sink for the report: every print helper appends here, and sendDiagnosticReport reads
     * its text back as the email body.
     */
    private TextView diagnosticOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        parentView = findViewById(android.R.id.content);

        diagnosticOutput = (TextView) findViewById(R.id.diagnosticOutput);

        IconicsCompatButton mDiagnosticSend = (IconicsCompatButton) findViewById(R.id.diagnosticSend);

        mDiagnosticSend.setOnClickListener(view -> sendDiagnosticReport());

        // Runs last so that usbManager and diagnosticOutput are already set, since doDiagnostics
        // uses both.
        doDiagnostics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.diagnostic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation starts MainActivity with the clear-top flag from createIntent, so
                // activities above an existing MainActivity are removed rather than stacked.
                startActivity(MainActivity.createIntent(DiagnosticActivity.this));
                break;
            case R.id.action_refresh:
                Snackbar
                    .make(parentView, "Diagnostics refreshed", Snackbar.LENGTH_SHORT)
                    .show();

                // Rebuilds the whole report; doDiagnostics clears the view first, so nothing is
                // appended twice.
                doDiagnostics();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void doDiagnostics() {
        // Clearing first makes each run a full rewrite of the text rather than an addition to the
        // previous report.
        diagnosticOutput.setText(null);

        HashMap<String, UsbDevice> mUsbDeviceList = usbManager.getDeviceList();

        // This must name the same file that sendDiagnosticReport attaches. Both use the app's
        // external files directory and the log file that FileLoggingTree writes.
        File debugLogFile = new File(getApplicationContext().getExternalFilesDir(null) + File.separator + FileLoggingTree.LOG_FILE_NAME);

        printNewLine("Debug log: " + debugLogFile);

        // The size line appears only when the file exists; otherwise the report shows just the
        // path.
        if (debugLogFile.exists()) {
            printNewLine("Size: " + Formatter.formatShortFileSize(getApplicationContext(), debugLogFile.length()));
        }

        printSeparator();

        SharedPreferences preferences = PidFlightLapApplication
            .getInstance()
            .getPreferences()
        ;

        Map<String, ?> settings = preferences.getAll();

        // Only keys listed in settingKeys are printed, in the order the preferences map yields
        // them rather than the list's order; a listed key with no stored value is simply absent.
        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            if (settingKeys.contains(setting.getKey())) {
                printNewLine(setting.getKey() + ": " + setting.getValue().toString());
            }
        }

        printSeparator();

        printNewLine("Manufacturer: " + Build.MANUFACTURER);
        printNewLine("Device: " + Build.DEVICE);
        printNewLine("Model: " + Build.MODEL);
        printNewLine("Release: " + Build.DISPLAY + ", " + Build.VERSION.RELEASE);

        printSeparator();

        printNewLine("USB devices detected: " + mUsbDeviceList.size());

        if (! mUsbDeviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> mUsbDevice : mUsbDeviceList.entrySet()) {
                printUsbDevice(mUsbDevice.getValue());
            }
        }

        // Two trailing blank lines end the report.
        printNewLine();
        printNewLine();
    }

    private void printNewLine() {
        diagnosticOutput.append("\n");
    }

    private void printNewLine(String value) {
        diagnosticOutput.append(value);

        printNewLine();
    }

    /**
     * Separator line between report sections; printUsbDevice also uses it, so each device block
     * starts with one.
     */
    private void printSeparator() {
        printNewLine("----");
    }

    /**
     * Indentation of 8 spaces for interfaces and 16 for endpoints shows nesting. Values are
     * printed as the raw integers the USB API returns, with no decoding of class, direction or
     * type codes. A device with zero interfaces prints only its header lines and an interface
     * count of 0.
     */
    private void printUsbDevice(UsbDevice mUsbDevice) {
        printSeparator();

        printNewLine("Model: " + mUsbDevice.getDeviceName());
        printNewLine("ID: " + mUsbDevice.getDeviceId());
        printNewLine("Class: " + mUsbDevice.getDeviceClass());
        printNewLine("Protocol: " + mUsbDevice.getDeviceProtocol());
        printNewLine("Vendor ID " + mUsbDevice.getVendorId());
        printNewLine("Product ID: " + mUsbDevice.getProductId());

        printNewLine("Interface count: " + mUsbDevice.getInterfaceCount());

        for (int iit = 0; iit < mUsbDevice.getInterfaceCount(); iit++) {
            UsbInterface mUsbInterface = mUsbDevice.getInterface(iit);

            printNewLine("        Interface index: " + iit);
            printNewLine("        Interface ID: " + mUsbInterface.getId());
            printNewLine("        Interface class: " + mUsbInterface.getInterfaceClass());
            printNewLine("        Interface protocol: " + mUsbInterface.getInterfaceProtocol());

            printNewLine("        Endpoint count: " + mUsbInterface.getEndpointCount());

            for (int eit = 0; eit < mUsbInterface.getEndpointCount(); eit++) {
                UsbEndpoint mEndpoint = mUsbInterface.getEndpoint(eit);

                printNewLine("                Endpoint index: " + eit);
                printNewLine("                Attributes: " + mEndpoint.getAttributes());
                printNewLine("                Direction: " + mEndpoint.getDirection());
                printNewLine("                Number: " + mEndpoint.getEndpointNumber());
                printNewLine("                Interval: " + mEndpoint.getInterval());
                printNewLine("                Packet size: " + mEndpoint.getMaxPacketSize());
                printNewLine("                Type: " + mEndpoint.getType());
            }
        }
    }

    public void sendDiagnosticReport() {
        try {
            // Installs a VM policy built with no detections, replacing the current one, so that
            // the file Uri created below can be placed in the intent.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            File debugLogFile = new File(getExternalFilesDir(null), FileLoggingTree.LOG_FILE_NAME);

            String subject = getString(R.string.app_name) + " 2.1.4 - Diagnostic report";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.app_email) });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is the text currently shown, so it reflects the last doDiagnostics run, not
            // a fresh one.
            emailIntent.putExtra(Intent.EXTRA_TEXT, diagnosticOutput.getText());

            if (debugLogFile.exists()) {
                // Attach the log only when it exists, matching the size check in doDiagnostics.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(debugLogFile));
            }

            startActivity(Intent.createChooser(emailIntent, "Diagnostic report"));
        } catch (Exception e) {
            Toast.makeText(this, "Please contact support@vendor.example for reporting issues.", Toast.LENGTH_SHORT).show();
        }
    }
}
