/*
 * Shows the UNO's ethernet settings over BLE, lets the user edit them and sends the edited setting
 * back. Reading is a chain run by createResultHandler: requestTcpIp sends the first request, the
 * TCP/IP reply sends the DNS request, and the DNS reply builds the spinner. Each spinner item
 * shows a NetSettingFragment filled from the stored reply. Applying swaps in createApplyHandler,
 * which walks store, apply and connection test in turn and stops at the first failure. Both chains
 * share one progress dialog, one timer and the test button state, and the static connection fields
 * must be set through newInstance before the fragment is created.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.velvotor.delta.unolib.application.BleClient;
import com.velvotor.delta.unolib.application.UnoBleCommander;
import com.velvotor.delta.unolib.model.EthernetConfig;

import java.util.Timer;

// TCP/IP -> get from UNO, show it
// Apply -> apply setting (success: get result 'true'; fail: get result 'false')
// Reset -> restore the settings read from UNO

public class EthernetSetupFragment extends Fragment {

    /**
     * One dialog shared by the read and apply chains; whichever message ends a chain dismisses it.
     */
    ProgressDialog progressDialog;

    Context context;
    /**
     * Timeout for the request chain in flight; each chain start replaces it with a new Timer
     * scheduled for 60 seconds, and each end of the chain cancels it.
     */
    Timer timer;
    FrameLayout netFrame;
    Spinner netTypeSpinner;
    /**
     * One fragment per setting kind, indexed 0 TCP/IP, 1 DNS, 2 proxy, matching the spinner
     * positions and the cases in testListener. It stays null until the DNS reply calls
     * initSpinner.
     */
    NetSettingFragment[] netFragments;
    Button resetButton;
    Button testButton;
    /**
     * Static, so every instance shares them and newInstance sets them; after the process is
     * recreated they are null and onResume leaves the screen.
     */
    static BleClient unoConnection;
    static UnoBleCommander unoEthernet;

    /**
     * Last values read from the UNO; Reset and spinner changes fill fragments from these, never
     * from the user's edits.
     */
    EthernetConfig tcpSettings;
    EthernetConfig dnsSettings;

    /**
     * Stores the connection in the static fields before creating the fragment, so it has to be
     * used instead of the plain constructor.
     */
    public static EthernetSetupFragment newInstance(BleClient connection, UnoBleCommander ethernet) {
        unoConnection = connection;
        unoEthernet = ethernet;
        return new EthernetSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_ethernet_setup, container, false);
        view.setBackgroundColor(Color.WHITE);

        // Views must be bound before requestTcpIp, because the end of its reply chain fills
        // netTypeSpinner.
        bindViews(view);
        // Starts the read chain: the TCP/IP reply triggers the DNS request, and the DNS reply
        // builds the spinner. Without a connection (the screen recreated after the process died)
        // onResume leaves the screen instead.
        if (unoConnection != null && unoEthernet != null) {
            requestTcpIp();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onCreate runs before onCreateView, where requestTcpIp already needs it
        // to show the progress dialog.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The replies of the read chain started in onCreateView are handled by the handler
        // installed here.
        if (unoConnection != null && unoEthernet != null) {
            // set base handler
            unoConnection.setHandler(createResultHandler());
        }
        else {
            Toast.makeText(context, R.string.FAIL_CONN_TO_UNO_SENSE, Toast.LENGTH_LONG).show();
            ((Activity)context).onBackPressed();
        }
    }

    /**
     * Called only after both reads finished. Setting the adapter makes the spinner select position
     * 0 and call spinnerListener, which shows the TCP/IP fragment; that callback comes later on
     * the main thread, so netFragments is built below in time.
     */
    private void initSpinner() {
        final String[] items = new String[]{getString(R.string.TCP_IP),
                getString(R.string.DNS)};
        netTypeSpinner.setAdapter(new ArrayAdapter(context, R.layout.textview_spinner, items));
        netTypeSpinner.setOnItemSelectedListener(spinnerListener);

        netFragments = new NetSettingFragment[3];
        for (int i=0; i<netFragments.length; i++) {
            netFragments[i] = NetSettingFragment.newInstance(i);
        }
    }

    private void bindViews(View view) {
        netFrame = (FrameLayout) view.findViewById(R.id.net_setup_frame);
        netTypeSpinner = (Spinner) view.findViewById(R.id.spinner_net_type);

        resetButton = (Button) view.findViewById(R.id.btn_net_reset);
        resetButton.setOnClickListener(resetListener);
        testButton = (Button) view.findViewById(R.id.btn_net_test);
        testButton.setOnClickListener(testListener);
    }

    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing was read to fill back while the spinner has no selection.
            if (netTypeSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
                return;
            }
            // re-create new fragments of current setting
            netFragments = new NetSettingFragment[3];
            for (int i=0; i<netFragments.length; i++) {
                netFragments[i] = NetSettingFragment.newInstance(i);
            }
            // fill back UNO's state
            netFragments[0].setConfig(tcpSettings);
            netFragments[1].setConfig(dnsSettings);

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The currently shown fragment is found by its shared tag and removed before the new
            // one replaces it in the frame.
            Fragment tcpSetup = fm.findFragmentByTag(NetSettingFragment.TAG);
            if (tcpSetup != null) {
                ft.remove(tcpSetup);
            }
            ft.replace(R.id.net_setup_frame, netFragments[netTypeSpinner.getSelectedItemPosition()], NetSettingFragment.TAG);
            ft.commit();
        }
    };

    /**
     * Builds a config from the visible fragment and starts the store, apply and test chain handled
     * by createApplyHandler.
     */
    View.OnClickListener testListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get selected spinner item; none while the initial read has not built the spinner
            int selected = netTypeSpinner.getSelectedItemPosition();
            if (selected == AdapterView.INVALID_POSITION) {
                return;
            }

            // get corresponding fragment
            NetSettingFragment focusFragment = netFragments[selected];

            // new a ethernet setting and fill according to fragment
            final EthernetConfig newSetting = focusFragment.buildConfig(selected);

            // set temporary handler which applies and tests the setting once it is stored
            unoConnection.setHandler(createApplyHandler());

            // Picks the progress message by setting kind; positions 0 to 2 match the netFragments
            // indexes.
            switch (selected) {
                case 0: // TCP/IP
                    progressDialog = ProgressDialog.show(context, "", getString(R.string.APPLY_TCP_IP_SETTINGS), true, false);
                    break;
                case 1: // DNS
                    progressDialog = ProgressDialog.show(context, "", getString(R.string.APPLY_DNS_SETTINGS), true, false);
                    break;
                case 2: // Proxy
                    progressDialog = ProgressDialog.show(context, "", getString(R.string.APPLY_PROXY_SETTINGS), true, false);
                    break;
                default: break;
            }
            // The screen stays on while the dialog is up, and the timeout task gets the dialog so
            // it can close it after 60 seconds.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            timer = new Timer();
            timer.schedule(ToolHelper.createBleTimeoutTask(context, unoConnection.getService(), progressDialog), 60000);

            // Disabled so a second apply cannot start while this chain runs; every failing end and
            // the final test result enable it again.
            testButton.setEnabled(false);
            // false means the request could not be sent, so the chain never starts and the dialog,
            // timer and button are rolled back here.
            if (!unoEthernet.setEthernetConfig(newSetting)) {
                progressDialog.dismiss();
                timer.cancel();
                testButton.setEnabled(true);
                ToolHelper.showInfoDialog(getString(R.string.UNABLE_APPLY_ETH_SETTING), context);
            }
        }
    };

    /**
     * If the DNS request cannot be sent, the chain stops with the dialog closed and no spinner
     * built, so Reset and Apply return early on the invalid spinner position.
     */
    private Handler createResultHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case 301000: // ethernet TCP/IP received
                        // get TCPIP, then get DNS
                        tcpSettings = (EthernetConfig) m.obj;
                        if (!unoEthernet.requestEthernetDns()) {
                            progressDialog.dismiss();
                            timer.cancel();
                            ToolHelper.showInfoDialog(getString(R.string.UNABLE_GET_DNS), context);
                        }
                        break;
                    case 302000: // ethernet DNS received
                        dnsSettings = (EthernetConfig) m.obj;
                        progressDialog.dismiss();
                        timer.cancel();
                        initSpinner();
                        break;
                    default: break;
                }
            }
        };
    }

    // handles the results of storing, applying and testing the ethernet setting
    private Handler createApplyHandler() {
        // A store reply with true sends the apply request, and an apply reply with true sends the
        // connection test. When a request cannot be sent, the message is rewritten to the next
        // step's false result and handled again, so one branch does the cleanup; for example a
        // failed applyEthernet after a stored DNS becomes 305001 with false, which closes the
        // dialog and shows the apply error.
        return new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                    case 311000: // TCP/IP stored
                        // m.obj carries the step's result as a Boolean.
                        if ((Boolean) m.obj) {
                            Log.i("AndroidAutoTest", "SET_ETHERNET_TCPIP - 00");
                            if (unoEthernet.applyEthernet()) {
                                progressDialog.setMessage(getString(R.string.APPLY_ETH_SETTINGS));
                                break;
                            }
                            // post failure if unable to apply
                            m.what = 305001;
                            m.obj = false;
                            handleMessage(m);
                            break;
                        }
                        Log.i("AndroidAutoTest", "SET_ETHERNET_TCPIP - 01");
                        progressDialog.dismiss();
                        timer.cancel();
                        testButton.setEnabled(true);
                        ToolHelper.showInfoDialog(getString(R.string.UNABLE_SET_TCP_IP), context);
                        break;
                    case 312000: // DNS stored
                        if ((Boolean) m.obj) {
                            Log.i("AndroidAutoTest", "SET_ETHERNET_DNS - 00");
                            if (unoEthernet.applyEthernet()) {
                                progressDialog.setMessage(getString(R.string.APPLY_ETH_SETTINGS));
                                break;
                            }
                            m.what = 305001;
                            m.obj = false;
                            handleMessage(m);
                            break;
                        }
                        Log.i("AndroidAutoTest", "SET_ETHERNET_DNS - 01");
                        progressDialog.dismiss();
                        timer.cancel();
                        testButton.setEnabled(true);
                        ToolHelper.showInfoDialog(getString(R.string.UNABLE_SET_DNS), context);
                        break;
                    case 313000: // proxy stored
                        if ((Boolean) m.obj) {
                            Log.i("AndroidAutoTest", "SET_ETHERNET_PROXY - 00");
                            if (unoEthernet.applyEthernet()) {
                                progressDialog.setMessage(getString(R.string.APPLY_ETH_SETTINGS));
                                break;
                            }
                            m.what = 305001;
                            m.obj = false;
                            handleMessage(m);
                            break;
                        }
                        Log.i("AndroidAutoTest", "SET_ETHERNET_PROXY - 01");
                        progressDialog.dismiss();
                        timer.cancel();
                        testButton.setEnabled(true);
                        ToolHelper.showInfoDialog(getString(R.string.UNABLE_SET_PROXY), context);
                        break;
                    case 305001: // setting applied
                        if ((Boolean) m.obj) {
                            // start connection test once the setting is applied
                            Log.i("AndroidAutoTest", "APPLY_ETHERNET - " + "00");
                            if (unoEthernet.testEthernetConnection()) {
                                progressDialog.setMessage(getString(R.string.TEST_ETH_CONNECTION));
                                break;
                            }
                            // Reuses the test-result branch below for cleanup and the error
                            // dialog.
                            m.what = 305002;
                            m.obj = false;
                            handleMessage(m);
                            break;
                        }
                        Log.i("AndroidAutoTest", "APPLY_ETHERNET - " + "01");
                        progressDialog.dismiss();
                        timer.cancel();
                        testButton.setEnabled(true);
                        ToolHelper.showInfoDialog(getString(R.string.UNABLE_APPLY_ETH_SETTING), context);
                        break;
                    case 305002: // connection tested
                        // Every test result ends here, so the dialog, timer and button are
                        // restored before the outcome is shown.
                        progressDialog.dismiss();
                        timer.cancel();
                        testButton.setEnabled(true);
                        if ((Boolean) m.obj) {
                            Log.i("AndroidAutoTest", "TEST_ETHERNET - " + "00");
                            // On success the toast is shown and the screen is left.
                            Toast.makeText(context, R.string.ETH_SETTING_CHANGED, Toast.LENGTH_LONG).show();
                            ((Activity)context).onBackPressed();
                        }
                        else {
                            Log.i("AndroidAutoTest", "TEST_ETHERNET - " + "01");
                            ToolHelper.showInfoDialog(getString(R.string.UNABLE_TEST_ETH_CONNECTION), context);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Shows the fragment for the chosen item and gives it the matching stored config. Calling
     * setConfig after commit still works because commit only schedules the transaction, so the
     * fragment's view, which reads config, is created afterwards.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment tcpSetup = fm.findFragmentByTag(NetSettingFragment.TAG);
            if (tcpSetup != null) {
                ft.remove(tcpSetup);
            }
            ft.replace(R.id.net_setup_frame, netFragments[position], NetSettingFragment.TAG);
            ft.commit();

            // fill sub-fragments with setting data
            switch (position) {
                case 0:
                    netFragments[position].setConfig(tcpSettings);
                    break;
                case 1:
                    netFragments[position].setConfig(dnsSettings);
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Starts the read chain with a 60-second timeout task; if the request cannot be sent, the
     * dialog and timer are undone and only a toast is shown, leaving the spinner empty.
     */
    private void requestTcpIp() {
        progressDialog = ProgressDialog.show(context, "", getString(R.string.CONFIGURING), true, false);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timer = new Timer();
        timer.schedule(ToolHelper.createBleTimeoutTask(context, unoConnection.getService(), progressDialog), 60000);

        if (!unoEthernet.requestEthernetTcpIp()) {
            progressDialog.dismiss();
            timer.cancel();
            Toast.makeText(context, R.string.UNABLE_GET_TCP_IP, Toast.LENGTH_LONG).show();
        }
    }

}
