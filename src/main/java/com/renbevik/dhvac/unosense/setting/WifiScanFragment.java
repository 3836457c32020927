/*
 * Lists the Wi-Fi networks the UNO detects and opens WifiSetupFragment for the one tapped.
 * startScan clears old results and starts a chain in createScanHandler: the status reply becomes
 * item 0 of scanResults and is shown above the list, the count reply sets expectedCount and asks
 * for the list, and list replies are parsed into scanResults and the adapter. Because item 0 is
 * the current network, adapter row n maps to scanResults index n + 1.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.tools.ScanListAdapter;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.velvotor.delta.unolib.application.BleClient;
import com.velvotor.delta.unolib.application.UnoBleCommander;
import com.velvotor.delta.unolib.constant.WifiAuthMode;
import com.velvotor.delta.unolib.model.WifiScanResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class WifiScanFragment extends Fragment {

    private static final String TAG = WifiScanFragment.class.getSimpleName();
    ProgressDialog progressDialog;

    // detected SSIDs; the first item is the currently connected AP
    private ArrayList<WifiScanResult> scanResults = new ArrayList<WifiScanResult>();  // UNO's ScanResult list

    // list view for detected AP, plus current connected
    private ScanListAdapter wifiAdapter;

    // currently connected SSID
    private TextView ssidView;

    /**
     * Timeout for a scan, replaced on each startScan and cancelled when the full list arrives.
     */
    Timer timer;

    /**
     * Static and set by newInstance, so every instance shares the last connection passed in.
     */
    private static BleClient unoConnection;
    private static UnoBleCommander unoWifi;

    public static WifiScanFragment newInstance(BleClient connection, UnoBleCommander wifi) {
        unoConnection = connection;
        unoWifi = wifi;
        return new WifiScanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_list_scanuno, container, false);
        view.setBackgroundColor(Color.WHITE);

        bindViews(view);

        // start scan
        if (scanResults == null || scanResults.size() == 0) {
            startScan();
        }

        return view;
    }

    private void bindViews(View view) {
        // hide QR button
        view.findViewById(R.id.scan_btn_qrcode).setVisibility(View.INVISIBLE);

        // set UNO's state prompt and logo
        ((ImageView)view.findViewById(R.id.scan_img_logo)).setImageResource(R.drawable.pic_select_wifi);
        ((TextView)view.findViewById(R.id.scan_text_status)).setText(R.string.DETECTING_WIFI);

        // init connected ssid
        ssidView = (TextView) view.findViewById(R.id.scan_text_current);
        ssidView.setText("");

        // init refresh action
        ((Button)view.findViewById(R.id.scan_btn_refresh)).setOnClickListener(refreshListener);

        // init scan result ListView and its listener
        ListView scanList = (ListView) view.findViewById(android.R.id.list);
        wifiAdapter = new ScanListAdapter(getActivity(), true);
        scanList.setContentDescription(getString(R.string.SETTING_WIFI));
        scanList.setAdapter(wifiAdapter);
        scanList.setOnItemClickListener(itemListener);
    }

    // refresh (rescan) listener
    private View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScan();
        }
    };

    // listener of current connected AP
    private View.OnClickListener connectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // do nothing if current ssid is empty
            if (ssidView.getText().toString().isEmpty()) {
                return;
            }
            // open connected AP setting page
            openWifiSetting(scanResults.get(0));
        }
    };

    // scan results listener
    private android.widget.AdapterView.OnItemClickListener itemListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // open WifiSetting page
            openWifiSetting(scanResults.get(position + 1));
        }
    };

    /**
     * Replaces the scan handler with a plain Handler so later scan replies are no longer processed
     * here, then adds the setup fragment over the whole content area and on the back stack, so
     * Back returns to this list. A setup fragment already open under the same tag is removed
     * first.
     */
    private void openWifiSetting(WifiScanResult scanResult) {
        // set dummy handler
        unoConnection.setHandler(new Handler());

        // remove old fragment instance if already open; save this on the stack
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("WIFI_SETTING");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        // init Fragment
        fragmentTransaction.add(android.R.id.content,
                WifiSetupFragment.newInstance(unoConnection, unoWifi, scanResult), "WIFI_SETTING");
        fragmentTransaction.addToBackStack("WIFI_SETTING");
        fragmentTransaction.commit();
    }

    /**
     * When unoWifi is null only a toast is shown. Otherwise the scan handler is set before the
     * status request is sent, since that reply starts the rest of the chain.
     */
    private void startScan() {
        if (unoWifi != null) {
            // set scan handler
            unoConnection.setHandler(createScanHandler());

            // create scan progress dialog
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.DETECTING_WIFI), true, false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            timer = new Timer();
            timer.schedule(ToolHelper.createBleTimeoutTask(getActivity(), unoConnection.getService(), progressDialog), 60000);

            // clear last result
            ssidView.setText("");
            // Cleared before the new status reply adds index 0 back.
            scanResults.clear();
            wifiAdapter.clear();
            wifiAdapter.notifyDataSetChanged();

            // request current wifi status
            unoWifi.requestWifiStatus();
        }
        else {
            Toast.makeText(getActivity(), "UNO disconnected!", Toast.LENGTH_LONG).show();
        }
    }

    // handler used to process message from UNO's callback
    private Handler createScanHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case 2000011: // current wifi status
                        // The status reply becomes index 0 of scanResults, which the full-list
                        // branch below keeps.
                        scanResults.add((WifiScanResult) m.obj);
                        ssidView.setText(((WifiScanResult)m.obj).getSsid());
                        // get count of detected ssid
                        unoWifi.requestWifiCount();
                        break;
                    case 200002: // count of detected ssid
                        // The count is parsed from the object's text, e.g. "5" gives 5; each list
                        // reply's size is compared with it.
                        expectedCount = Integer.valueOf(m.obj.toString());
                        progressDialog.setMax(expectedCount);
                        // request list of SSID as string
                        unoWifi.requestWifiList(expectedCount);
                        break;
                    case 200003: // list of detected ssid
                        // create list string and add
                        List<String> getAps = (List<String>) m.obj;

                        // sort list if all items received
                        if (getAps.size() == expectedCount) {
                            Collections.sort(getAps, comparator);
                            progressDialog.dismiss();
                            timer.cancel();
                            wifiAdapter.clear();
                            WifiScanResult getCurrentAp = scanResults.get(0);    // save the 1st current item
                            scanResults.clear();
                            scanResults.add(getCurrentAp);  // push 1st back again
                        }

                        for (String apInfo : getAps) {
                            // Fields are comma separated and trimmed; the first, the second and
                            // the last two feed WifiScanResult, and any fields between are not
                            // read. E.g. "3, Home, x, 60, 4" gives 3, "Home", "none", "none", 4
                            // and 60 in that order.
                            String[] wifiInfo = apInfo.split(",");

                            WifiScanResult result= new WifiScanResult(Integer.valueOf(wifiInfo[0].trim()),
                                    wifiInfo[1].trim(), "none", "none",
                                    Integer.valueOf(wifiInfo[wifiInfo.length-1].trim()),
                                    Integer.valueOf(wifiInfo[wifiInfo.length-2].trim()));
                            // decode escaped ssid
                            String ssidString = result.getSsid();
                            // A leading backslash marks an escaped SSID, which
                            // ToolHelper.decodeEscapedUtf8 decodes; on
                            // UnsupportedEncodingException the raw text is kept.
                            if (ssidString.startsWith("\\")) {
                                try {
                                    ssidString = ToolHelper.decodeEscapedUtf8(ssidString);
                                    result.setSsid(ssidString);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            // mark secured APs
                            String encryptionType = "";
                            if (result.getAuthMode() != WifiAuthMode.WIFI_AUTH_NONE.getValue()) {
                                encryptionType = "true";
                            }
                            // Row text for ScanListAdapter: SSID, signal level, and "true" for a
                            // network whose auth mode is not WIFI_AUTH_NONE or empty text
                            // otherwise, joined by "::".
                            String wifiFormattedInfo = ssidString + "::" + result.getSignalLevel() + "::" + encryptionType;
                            // add this wifi detail if its not yet in list
                            if (!scanResults.contains(result)) {
                                scanResults.add(result);
                                wifiAdapter.addDevice(wifiFormattedInfo);
                                wifiAdapter.notifyDataSetChanged();
                            }
                        }

                        break;
                }
            }
        };
    }

    /**
     * Set by the count reply and compared with the size of each list reply.
     */
    int expectedCount = 0;
    // comparator for sorting AP entries by their third field
    private Comparator<String> comparator = new Comparator() {
        public int compareEntries(String ssidEntry1, String ssidEntry2) {
            final String separator = ",";
            return ssidEntry1.split(separator)[2].compareToIgnoreCase(ssidEntry2.split(separator)[2]);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((String) o1, (String) o2);
        }
    };

}
