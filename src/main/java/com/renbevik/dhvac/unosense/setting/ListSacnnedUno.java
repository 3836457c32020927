/*
 * Lists nearby BLE devices by name so the user can pick one. With the isSetting extra true, the
 * pick opens SetupUnoActivity with the name and address; otherwise the name is returned to the
 * caller with result code 200. Each onResume rebuilds the adapter and BleClient and, when no scan
 * is running, starts a scan that begins after 1.5 s and stops at 8 s, both posted on scanHandler;
 * onPause cancels those posts. The scan callback, chosen by API level, dedupes devices into
 * foundDevices and adds names to the adapter on the UI thread. A QR code whose content passes
 * ToolHelper.isValidAddress returns that content the same way a pick does.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.ScanListAdapter;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velvotor.delta.unolib.application.BleClient;

import java.util.ArrayList;

public class ListSacnnedUno extends ListActivity {
    private static final String logTag = ListSacnnedUno.class.getSimpleName();
    public static final int classModifiers = ListSacnnedUno.class.getModifiers();
    /**
     * Devices seen in the current scan, used to dedupe results and to map a clicked name back to a
     * device; cleared by setupAdapter and startScan.
     */
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    ScanListAdapter deviceAdapter;
    /**
     * Set by startScan and cleared by stopScan; onResume and onListItemClick read it to decide
     * whether a scan must be started or stopped.
     */
    boolean scanning = false;
    Button refreshButton;

    BluetoothAdapter bluetoothAdapter;
    BleClient unoConnection;

    /**
     * Holds a ScanCallback on Lollipop and later, and a LeScanCallback before; startScan and
     * stopScan cast it using the same SDK check as createScanCallback.
     */
    Object scanCallback;
    TextView statusText;
    /**
     * Runs the scan's start and stop; onPause drops both, and onResume starts a fresh scan.
     */
    Handler scanHandler = new Handler();

    private void bindViews() {
        findViewById(R.id.scan_layout_current).setVisibility(View.GONE);
        refreshButton = (Button) findViewById(R.id.scan_btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startScan(); }
        });
        statusText = (TextView) findViewById(R.id.scan_text_status);
        findViewById(R.id.scan_btn_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolHelper.createQrScanIntent(ListSacnnedUno.this).initiateScan();
            }
        });
    }

    /**
     * A fresh adapter is built on every resume; isSetting picks its mode.
     */
    private void setupAdapter() {
        Intent intent = getIntent();
        //Check whether this page is for scan setting uno or update uno name
        boolean isSetting = intent.getBooleanExtra("isSetting", false);
        if (isSetting) deviceAdapter = new ScanListAdapter(this, true);
        else deviceAdapter = new ScanListAdapter(this, false);
        foundDevices.clear();
        deviceAdapter.notifyDataSetChanged();
        setListAdapter(deviceAdapter);
    }

    private void startScanOnLaunch() { startScan(); }

    /**
     * The scan starts 1500 ms after this call and stops 8000 ms after it, so it runs for about 6.5
     * s. If nothing was found by then, the status shows the no-device message.
     */
    private void startScan() {
        if(unoConnection == null) {
            Log.w(logTag, "unoConnection is null!");
            return;
        }

        scanning = true;
        refreshButton.setEnabled(false);
        statusText.setText(R.string.SELECT_ONE_UNO_SENSE);
        foundDevices.clear();
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();

        boolean isBleEnabled = ToolHelper.checkBluetoothEnabled(this, bluetoothAdapter);

        // With Bluetooth off, nothing is posted and the refresh button is re-enabled.
        if (!isBleEnabled) {
            refreshButton.setEnabled(true);
            return;
        }

        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) unoConnection.startScan((ScanCallback) scanCallback);
                else unoConnection.startLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        }, 1500);

        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                if (foundDevices.size() > 0) {
                    return;
                } else statusText.setText(R.string.NO_UNO_SENSE_NOTES);
            }
        }, 8000);
    }

    /**
     * The flag and button reset even when Bluetooth is off; only the stop call is skipped then.
     */
    private void stopScan() {
        if(unoConnection == null) {
            Log.w(logTag, "unoConnection is null!");
            return;
        }

        scanning = false;
        refreshButton.setEnabled(true);

        boolean isBleEnabled = ToolHelper.checkBluetoothEnabled(getApplicationContext(), bluetoothAdapter);
        if (!isBleEnabled)
            return;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                unoConnection.stopScan((ScanCallback) scanCallback);
            } else {
                unoConnection.stopLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        } catch(NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    public Object createScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final BluetoothDevice device = result.getDevice();
                        // BluetoothDevice equality compares addresses, so repeat advertisements
                        // from one device add one row. Devices are added from the scan thread, and
                        // rows are added on the UI thread.
                        if (!foundDevices.contains(device)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceAdapter.addDevice(device.getName());
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            });
                            foundDevices.add(device);
                        }
                    }
                }
            };
        } else {
            return new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (!foundDevices.contains(device)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceAdapter.addDevice(device.getName());
                                deviceAdapter.notifyDataSetChanged();
                            }
                        });
                        foundDevices.add(device);
                    }
                }
            };
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the scanner is cancelled. Invalid content shows a toast and the
        // activity stays open; valid content is returned under key_uno_name with result 200, the
        // same as a list pick.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {//QR Scanner
            if (data == null) return;
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (!ToolHelper.isValidAddress(scanResult.getContents())){
                Toast.makeText(this, R.string.wrong_qrcode, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("key_uno_name", scanResult.getContents());
            setResult(200, intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_scanuno);
        // Stops foreground beacon results from opening NotificationActivity while devices are
        // being picked.
        UnoBeaconService.setBeaconListening(false);
        scanCallback = createScanCallback();
        bindViews();
        // unoConnection is still null here, so this call logs and returns; the scan actually
        // starts from onResume.
        startScanOnLaunch();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = (String) deviceAdapter.getItem(position);
        // The adapter shows aliases, so the alias is mapped back before matching. Matching needs
        // the whole name and skips devices with a null name.
        name = ToolHelper.findDeviceAlias(this, name);
        BluetoothDevice device = null;
        // If several devices share the name, the last one in scan order is chosen.
        for ( BluetoothDevice d : foundDevices
                ) {
            if ((d != null) && (d.getName() != null) && (d.getName().equals(name)))
                device = d;
        }

        if (device == null) {
            Toast.makeText(this, R.string.UNABLE_GET_DATA, Toast.LENGTH_LONG).show();
            return;
        }

        // The scan is stopped before leaving, since the delayed stop may not run once the activity
        // pauses.
        if (scanning) stopScan();

        Intent intent = getIntent();
        boolean isSetting = intent.getBooleanExtra("isSetting", false);      //Action from setting

        if (isSetting) {
            // Make sure BLE is enabled so that SetupUnoActivity can continue.
            boolean isBleEnabled = ToolHelper.checkBluetoothEnabled(this, bluetoothAdapter);
            if (!isBleEnabled)
                return;

            Intent i = new Intent(this, SetupUnoActivity.class);
            i.putExtra("key_uno_name", device.getName());
            i.putExtra("key_uno_address", device.getAddress());
            startActivity(i);
        } else {                                                            //From other pages
            intent = new Intent();
            intent.putExtra("key_uno_name", device.getName());
            setResult(200, intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes both pending runnables, the delayed start and the delayed stop. A
        // running scan is then stopped here, because its scheduled stop will no longer fire.
        scanHandler.removeCallbacksAndMessages(null);
        if (scanning) {
            stopScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupAdapter();
        // A new BleClient is created on each resume, so startScan never uses a connection from
        // before the pause.
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        unoConnection = new BleClient(bluetoothAdapter);
        if (!scanning) {
            startScan();     // Whenever the activity is resumed, start a scan.
        }
    }

}
