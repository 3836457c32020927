/*
 * Prompts the user about comfort while beacons are detected, then sends their answer to the
 * platform API. On each resume the activity binds to UnoBeaconService, copies its beacon list and,
 * if that list is non-empty and the device is in region, asks a yes, no or later question. A "no"
 * answer looks up the IPCS for the strongest beacon, fetches its sensor data and opens
 * FeedbackFragment with the current temperature. A "yes" answer closes the screen, looks up the
 * IPCS and runs a short BLE scan for a device carrying that id, then posts an automatic
 * comfortable feedback at most once per ten minutes. Static flags and getters share this
 * activity's state with MainActivity and the service.
 */
package com.renbevik.dhvac.unosense.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.FeedbackFragment;
import com.renbevik.dhvac.unosense.MainActivity;
import com.renbevik.dhvac.unosense.MainApplication;
import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.velvotor.delta.unolib.application.BleClient;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives UUID callbacks as a BeaconUuidListener, and any such callback closes the screen.
 */
public class NotificationActivity extends Activity implements BeaconUuidListener {
    UnoBeaconService beaconService;
    /**
     * Set to true by onBackPressed when the screen was not opened from a notification.
     */
    static boolean feedbackPending = false;
    static boolean openedFromNotification = false;
    /**
     * A private copy of the service's list, so the retry path can remove failed beacons without
     * changing the service's own list.
     */
    ArrayList<Beacon> beacons;
    /**
     * Null until a beacon lookup answers with 200; set to the empty string after a BLE scan match;
     * passed to MainActivity by onBackPressed.
     */
    String ipcsId;
    static String pendingName = "";
    ProgressDialog progressDialog;
    Timer timeoutTimer;
    BleClient scanner;
    /**
     * Holds a ScanCallback on Lollipop and later, or a LeScanCallback on older releases, so it is
     * typed Object and cast at each use.
     */
    Object scanCallback;
    Handler scanHandler;
    /**
     * Either four entries (ipcs id, uuid, major, minor) or only the ipcs id when the response has
     * no usable beacon object.
     */
    String[] feedbackParams;
    //interval for sending comfortable feedback request, in milliseconds
    static long lastFeedbackTime = 0l, feedbackIntervalMs = 600000l;

    /**
     * Setting the open flag before the checks is balanced by onBackPressed, which clears it on
     * both early exits.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serName, IBinder iBinder) {
            UnoBeaconService.LocalBinder binder = (UnoBeaconService.LocalBinder) iBinder;
            beaconService = binder.getService();
            UnoBeaconService.setNotifyActivityOpen(true);

            if (beaconService.getBeacons() == null) {
                onBackPressed();
            } else {
                beacons = new ArrayList<>(beaconService.getBeacons());
                // An empty list and being out of region both leave at once, so requestBeaconLookup
                // never receives an empty list from this path.
                if (beacons.size() <= 0 || !UnoBeaconService.isInRegion(NotificationActivity.this)) {
                    onBackPressed();
                } else {
                    showConfirmDialog(R.string.app_name, R.string.UNO_LEARNING_COMFORT);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    static public boolean isOpenedFromNotification() {
        return openedFromNotification;
    }

    static public void setOpenedFromNotification(boolean opened) {
        openedFromNotification = opened;
    }

    static public void setFeedbackPending(boolean pending) {
        feedbackPending = pending;
    }

    /**
     * A single-entry array uses the short factory; any other length is read as four entries.
     * Showing a dialog fragment after the activity has saved its state throws
     * IllegalStateException, which is logged, and the form is then not shown.
     */
    private void showFeedbackDialog(String[] params, double currentTmp) {
        try {

            FeedbackFragment fragment;
            android.app.FragmentManager manager;
            if (params.length == 1) {
                fragment = FeedbackFragment.newInstance(params[0], currentTmp);
                manager = getFragmentManager();
            } else {
                fragment = FeedbackFragment.newInstance(params[0],
                    params[1],
                    params[2],
                    params[3], currentTmp);
                manager = getFragmentManager();
            }

            fragment.show(manager, "TAG_OF_FEEDBACK_FRAGMENT");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static public boolean isFeedbackPending() {
        return feedbackPending;
    }

    /**
     * The mapping is inverted on purpose: the "yes" button passes false (automatic comfortable
     * feedback) and the "no" button passes true (open the feedback form).
     */
    private DialogInterface.OnClickListener createFeedbackClickListener(final boolean choice) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestBeaconLookup(choice);
                dialog.dismiss();
            }
        };
    }

    static public String getPendingName() {
        return pendingName;
    }

    static public void setPendingName(String name) {
        pendingName = name;
    }

    /**
     * Sends a GET for the IPCS's one-minute sensor series, with the user id and API token read
     * from private preferences; each is empty when not stored. The reply goes to
     * createSensorHandler, which must close the progress dialog left open by the beacon lookup.
     */
    private void requestSensorData(String ipcsId) {
        //call api to ask for target tmp

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("URL-for-Simple-AsyncTask",
            "https://service.hvac-platform.example/api/v1/data/sensor/" + ipcsId +
                "/1m/_");

        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("cache-control", "no-cache");

        SharedPreferences preferences = this.getSharedPreferences(
            "UNO_SENSE_INSTALLER_PREFERENCES",
            Activity.MODE_PRIVATE);
        headMap.put("user_id",
            preferences.getString("User-ID-in-SharedPreference", ""));
        headMap.put("api_token",
            preferences.getString("APIT-token-in-SharedPreference", ""));

        hashMap.put("Head-for-Simple-AsyncTask", headMap);
        hashMap.put("Method-for-Simple-AsyncTask", "GET");
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, createSensorHandler());
        apiRequestTask.executeOnExecutor(ToolHelper.threadPool, hashMap);
    }

    /**
     * Callers must ensure beacons is non-empty, because getStrongestBeacon reads its first
     * element. The service connection checks the size, and the retry path checks it again before
     * each call.
     */
    private void requestBeaconLookup(boolean choice) {
        Handler replyHandler;

        if (choice) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(
                this,
                android.R.style.Theme_DeviceDefault_Light_Dialog));
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.CONFIGURING));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            replyHandler = createBeaconHandler();
        } else {
            // The extra defaults to true, so an intent without it counts as coming from a
            // notification.
            if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", true)) {
                // from notification
                UnoBeaconService.setNotifyActivityOpen(false);

                // close empty notification view
                finish();
            } else {
                MainActivity.setNotificationPending(true);
                onBackPressed();
            }
            // The screen is already finishing here, but the lookup below still runs, and its reply
            // drives the BLE scan in createBluetoothHandler.
            replyHandler = createBluetoothHandler();
        }
        Beacon currentBeacon = getStrongestBeacon(beacons);

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // The path is the beacon's proximity UUID in lower case, followed by its major and minor
        // numbers.
        hashMap.put("URL-for-Simple-AsyncTask",
            "https://service.hvac-platform.example/api/v1/ipcses/beacon/" +
                currentBeacon.getProximityUUID().toString().toLowerCase() +
                "/" +
                currentBeacon.getMajor() +
                "/" +
                currentBeacon.getMinor());

        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        hashMap.put("Head-for-Simple-AsyncTask", headMap);
        hashMap.put("Method-for-Simple-AsyncTask", "GET");
        ApiRequestTask apiRequestTask =
            new ApiRequestTask(getApplicationContext(), replyHandler);
        AsyncTask<HashMap<String, Object>, Object, HashMap<String, String>> apiTask =
            apiRequestTask.executeOnExecutor(ToolHelper.threadPool, hashMap);

        // Only the "no" path creates a timer, because only it has a progress dialog;
        // createBeaconHandler and createSensorHandler cancel this timer.
        if (choice) {
            timeoutTimer = new Timer();
            // After 20000 ms (20 s), ToolHelper's timeout task receives the running request and
            // the dialog.
            timeoutTimer.schedule(ToolHelper.createAsyncTimeoutTask(this, apiTask, progressDialog), 20000);
        }
    }

    /**
     * When the response is 200 and parses, the handler returns before the dismissal at the end, so
     * the dialog and the timer stay active for the sensor request.
     */
    private Handler createBeaconHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    try {
                        JSONObject mainJsonObject = new JSONObject(msg.obj.toString());
                        // The data field holds a JSON string, not a nested object, so it is parsed
                        // a second time.
                        JSONObject jsonObject = new JSONObject(mainJsonObject.getString("data"));
                        ipcsId = jsonObject.getString("ipcs_id");
                        try {
                            // A missing or malformed beacon field lands in the inner catch, so the
                            // form is still opened with the ipcs id alone.
                            JSONObject beaconJsonObject = new JSONObject(jsonObject.getString("beacon"));
                            feedbackParams = new String[4];
                            feedbackParams[0] = ipcsId;
                            feedbackParams[1] = beaconJsonObject.getString("uuid");
                            feedbackParams[2] = beaconJsonObject.getString("major");
                            feedbackParams[3] = beaconJsonObject.getString("minor");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            feedbackParams = new String[1];
                            feedbackParams[0] = ipcsId;
                        }

                        // the progress dialog stays open until the sensor data arrives
                        requestSensorData(ipcsId);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure, drop the beacon just looked up, the strongest, and look up again
                    // while any remain; the failed lookup's dialog and timer go first. With none
                    // left, show an error and leave.
                    progressDialog.dismiss();
                    timeoutTimer.cancel();
                    // The list is unchanged since the lookup, so the strongest beacon found here
                    // is the one that was just queried. Each retry removes one entry, so at most
                    // as many lookups run as there were beacons.
                    beacons.remove(getStrongestBeacon(beacons));
                    if (beacons.size() > 0) {
                        requestBeaconLookup(true);
                    } else {
                        //show error
                        Toast.makeText(NotificationActivity.this, R.string.api_response_90304, Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                    return;
                }
                // Reached only when a 200 body fails to parse.
                progressDialog.dismiss();
                timeoutTimer.cancel();
            }
        };
    }

    private Handler createSensorHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Closes the dialog and the timer that the beacon lookup left open, whatever the
                // outcome.
                progressDialog.dismiss();
                timeoutTimer.cancel();
                if (msg.what == 200) {
                    try {
                        JSONObject mainJsonObject = new JSONObject(msg.obj.toString());
                        JSONArray _data_jsonarray = mainJsonObject.getJSONArray("data");
                        // Looks for entries whose name contains both "temp" and "adjust". Each
                        // matching entry opens the form. When no entry matches, the loop ends and
                        // the method returns without opening the form.
                        for (int d_index = 0; d_index < _data_jsonarray.length(); d_index++) {
                            JSONObject _jsonObject = _data_jsonarray.getJSONObject(d_index);
                            String targetTemperature = _jsonObject.getString("name");
                            if (targetTemperature.contains("temp") &&
                                targetTemperature.contains("adjust")) {
                                String[] _points_json_arrary = _jsonObject
                                    .getString("points").split(",");
                                // Takes the last comma-separated piece and strips the brackets.
                                // For example, points "[[1,21.5],[2,22.0]]" give the last piece
                                // "22.0]]", which becomes 22.0.
                                double currentTmp = Double.valueOf(
                                    _points_json_arrary[_points_json_arrary.length - 1].replace(
                                        "[", "").replace("]", ""));
                                showFeedbackDialog(feedbackParams, currentTmp);
                            }
                        }
                        return;
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // A non-200 response, an unparseable body or a series without points still opens
                // the form, with -99 as the current value.
                showFeedbackDialog(feedbackParams, -99);
            }
        };
    }

    /**
     * The comparison is strict, so on a tie the earlier beacon wins. For example, RSSI values -70,
     * -60, -60 select the second beacon. An empty list throws from get(0).
     */
    public static Beacon getStrongestBeacon(List<Beacon> beaconList) {
        Beacon currentBeacon = beaconList.get(0);

        for (int i = 1; i < beaconList.size(); i++)
            if (beaconList.get(i).getRssi() > currentBeacon.getRssi()) {
                currentBeacon = beaconList.get(i);
            }
        return currentBeacon;
    }

    /**
     * Clears the pending name and stamps the service's last update time before asking. The dialog
     * cannot be cancelled, so one of its three buttons must close it.
     */
    void showConfirmDialog(int titleResId, int messageResId) {
        setPendingName("");
        UnoBeaconService.setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), this);
        new AlertDialog.Builder(
            new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog))
            .setTitle(titleResId)
            .setMessage(messageResId)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, createFeedbackClickListener(false))
            .setNegativeButton(R.string.no, createFeedbackClickListener(true))
            .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // From a notification with no IPCS known yet, "later" closes quietly.
                    // Otherwise onBackPressed either opens MainActivity or marks feedback as
                    // pending, and MainActivity is also told that a notification is pending.
                    if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", true) &&
                        (ipcsId == null || ipcsId.isEmpty())) {
                        // from notification
                        UnoBeaconService.setNotifyActivityOpen(false);
                        UnoBeaconService.setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), NotificationActivity.this);
                        dialog.dismiss();
                        finish();
                    } else {
                        MainActivity.setNotificationPending(true);
                        onBackPressed();
                    }
                }
            })
            .show();
    }

    @Override
    public void onUuid(String uuid) {
        onBackPressed();
    }

    /**
     * A match compares the part of the device name before the first dot with ipcsId. For example,
     * "ABC12.3" matches the ipcsId "ABC12". The legacy callback also trims ipcsId at its first dot
     * before comparing.
     */
    public Object createScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String deviceName = result.getDevice().getName();
                        if (deviceName != null && deviceName.split("\\.", -1)[0].equals(ipcsId)) {
                            Log.e("stop", "got it!");
                            stopScan();
                            // Removes the pending three-second stop, since the scan has already
                            // been stopped.
                            scanHandler.removeCallbacksAndMessages(null);
                            sendAutoComfortFeedback(ipcsId);
                            // Clearing the id stops later results of this same scan from matching
                            // it and posting again.
                            ipcsId = "";
                        }
                    }
                }
            };
        } else {
            return new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] sr) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.split("\\.", -1)[0].equals(ipcsId.split("\\.", -1)[0])) {
                        Log.e("stop", "got it!");
                        stopScan();
                        scanHandler.removeCallbacksAndMessages(null);
                        sendAutoComfortFeedback(ipcsId);
                        ipcsId = "";
                    }
                }
            };
        }
    }

    /**
     * When the lookup returns 200, this keeps the IPCS id and starts a scan only if ToolHelper
     * reports Bluetooth as enabled. A 200 body that fails to parse is only logged; any other code
     * finishes the activity.
     */
    private Handler createBluetoothHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    try {
                        JSONObject mainJsonObject = new JSONObject(msg.obj.toString());
                        JSONObject jsonObject = new JSONObject(mainJsonObject.getString("data"));
                        ipcsId = jsonObject.getString("ipcs_id");

                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        if (ToolHelper.checkBluetoothEnabled(NotificationActivity.this, bluetoothAdapter)) {
                            scanner = new BleClient(bluetoothAdapter);
                            scanCallback = createScanCallback();
                            startScan();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                }
            }
        };
    }

    /**
     * Every scan is stopped after 3000 ms (3 s), unless a match has already stopped it and removed
     * this callback.
     */
    private void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.startScan((ScanCallback) scanCallback);
        } else {
            scanner.startLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
        scanHandler = new Handler();
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("stop", "stopScanEvents");
                stopScan();
            }
        }, 3000);
    }

    /**
     * Does nothing when no scan was ever set up. The cast picks the same callback type that
     * createScanCallback built for this API level.
     */
    private void stopScan() {
        if (scanner == null) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.stopScan((ScanCallback) scanCallback);
        } else {
            scanner.stopLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
    }

    /**
     * Throttled by the static lastFeedbackTime. For example, with a last send at 1,000,000 ms and
     * now at 1,500,000 ms, the gap of 500,000 is not above 600,000, so nothing is sent. The first
     * call in a process always passes, since the start value is 0.
     */
    private void sendAutoComfortFeedback(String tmpIpcsId) {

        long curTime = Calendar.getInstance().getTimeInMillis();
        if (curTime - lastFeedbackTime <= feedbackIntervalMs) {
            Log.e("interval", (curTime - lastFeedbackTime) + "- Stop to sending auto comfortable feedback");
            return;
        }

        // The time is stamped before the request, so a failed post still starts a new interval.
        lastFeedbackTime = curTime;

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("URL-for-Simple-AsyncTask", "https://service.hvac-platform.example/api/v1/companies/users/feedback");

        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/x-www-form-urlencoded");

        SharedPreferences preferences = this.getSharedPreferences(
            "UNO_SENSE_INSTALLER_PREFERENCES",
            Activity.MODE_PRIVATE);

        // The body is form-encoded: user_id and api_token, plus the feedback JSON as one string
        // field with comfort set to 1 and the complaint fields set to 0. If a JSON put fails, the
        // feedback field and the Flurry event are skipped.
        Map<String, String> contentMap = new HashMap<String, String>();
        JSONObject feedbackObject = new JSONObject();
        try {
            contentMap.put("user_id",
                preferences.getString("User-ID-in-SharedPreference", ""));
            contentMap.put("api_token",
                preferences.getString("APIT-token-in-SharedPreference", ""));
            feedbackObject.put("ipcs_id", tmpIpcsId);
            feedbackObject.put("cold", 0);
            feedbackObject.put("hot", 0);
            feedbackObject.put("stuffy", 0);
            feedbackObject.put("wind", 0);
            feedbackObject.put("comfort", 1);
            feedbackObject.put("ac_status", 0);
            feedbackObject.put("outdoor_temperature", ToolHelper.getOutdoorTemperature());
            feedbackObject.put("temperature_unit", "C");
            feedbackObject.put("outdoor_humidity", ToolHelper.getOutdoorHumidity());
            feedbackObject.put("indoor_temperature", ToolHelper.getIndoorTemperature());
            feedbackObject.put("indoor_humidity", ToolHelper.getIndoorHumidity());
            feedbackObject.put("longtitude", ToolHelper.getLongitude());
            feedbackObject.put("latitude", ToolHelper.getLatitude());
            contentMap.put("feedback", feedbackObject.toString());
            FlurryAgent.logEvent("User_Feedback_Comfortable_Auto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hashMap.put("Head-for-Simple-AsyncTask", headMap);
        try {
            // If encoding fails, the content key is left out and the request is still sent as a
            // POST.
            hashMap.put("Content-for-Simple-AsyncTask",
                FeedbackFragment.buildQuery(contentMap));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        hashMap.put("Method-for-Simple-AsyncTask", "POST");

        // A bare Handler is given, so the reply is not acted on.
        ApiRequestTask apiRequestTask =
            new ApiRequestTask(getApplicationContext(), new Handler());
        apiRequestTask.executeOnExecutor(ToolHelper.threadPool, hashMap);
    }

    /**
     * From a notification, this opens MainActivity above its parent stack and passes ipcsId as
     * key_uno_name. Otherwise it marks feedback as pending. Both paths then clear the open flag,
     * stamp the update time and finish.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", true)) {
            // from notification
            MainActivity.setScanModeEnabled(false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("key_uno_name", ipcsId);

            TaskStackBuilder.create(getApplicationContext()).
                addNextIntentWithParentStack(intent).
                startActivities();
        } else {
            setFeedbackPending(true);
        }
        UnoBeaconService.setNotifyActivityOpen(false);
        UnoBeaconService.setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), this);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Beacon listening stays off from create until pause. lastFeedbackTime is kept from the
        // last automatic feedback only, so the interval runs between automatic feedbacks.
        UnoBeaconService.setBeaconListening(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Re-enables the beacon listening that onCreate turned off. Unbinding a connection that
        // was never bound throws IllegalArgumentException, which is caught here.
        UnoBeaconService.setBeaconListening(true);
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        UnoBeaconService.setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            bindService(MainApplication.getServiceIntent(), serviceConnection, BIND_AUTO_CREATE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
