/*
 * Drives the setup screen for one device reached over Bluetooth LE: it connects to the address
 * passed in the intent, asks the device for its info, and lets the user save a display name or
 * open a Wi-Fi or Ethernet settings fragment. One handler built by createBleHandler receives the
 * BleClient's replies. It advances a save chain in which each successful step issues the next
 * commander call: display name, user ID, company ID, latitude, longitude, server save, then
 * reboot, after which the activity finishes. The click listeners and that handler share
 * unoService, unoCommander and progressDialog, and showProgress must run before anything touches
 * progressDialog. A separate REST request fetches the device profile, so the last listed firmware
 * version can be revealed by tapping the version text.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.MappingDatabase;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.velvotor.delta.unolib.application.BleClient;
import com.velvotor.delta.unolib.application.UnoBleCommander;
import com.velvotor.delta.unolib.application.UnoBleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupUnoActivity extends ListActivity {

    private final static String TAG = SetupUnoActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; weak references let recorded fragments still be
     * garbage-collected after they are removed.
     */
    public static List<WeakReference<Fragment>> attachedFragments = new ArrayList<WeakReference<Fragment>>();

    UnoBleService unoService;
    UnoBleCommander unoCommander;
    BleClient bleManager;
    EditText nameEdit;
    ProgressDialog progressDialog;
    /**
     * Both come from intent extras and are null when an extra is absent, which is why initViews
     * checks unoName before splitting it.
     */
    String unoName = "";
    String unoAddress = "";
    Button saveButton;
    Timer timer;
    TextView unoNameText;
    TextView versionText;
    /**
     * Filled asynchronously by the firmware handler; it stays empty if the request fails or its
     * JSON can't be parsed.
     */
    String latestVersion = "";
    /**
     * Tap counter shared by both soft-AP labels; see softApClickListener for how it advances.
     */
    int softApState = 0;
    private SharedPreferences prefs;

    private void showErrorMessage(String errorMessage) {
        // The progress dialog and its timeout are closed first, so a failed step leaves only the
        // error message on screen.
        dismissProgress();
        ToolHelper.showMessageDialog(errorMessage, this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        attachedFragments.add(new WeakReference<>(fragment));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnoBeaconService.setBeaconListening(false);
        setContentView(R.layout.activity_unosetup);

        // Loaded before initViews, because initViews starts fetchFirmwareInfo, which reads the
        // user ID and token from these preferences.
        prefs = getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", MODE_PRIVATE);

        timer = new Timer();
        // The progress dialog must exist before connectBle, which sets its cancel behaviour;
        // showProgress also schedules a 60-second timeout task.
        showProgress(getString(R.string.CONNECTING), 60000L);

        unoName = getIntent().getStringExtra("key_uno_name");
        unoAddress = getIntent().getStringExtra("key_uno_address");

        initViews();
        connectBle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against bleManager never having been created.
        if (bleManager != null) {
            bleManager.unbind(this);
        }
    }

    private void initViews() {
        saveButton = (Button) findViewById(R.id.setup_btn_save);
        saveButton.setOnClickListener(saveClickListener);


        nameEdit = (EditText) findViewById(R.id.setup_edit_name);
        unoNameText = (TextView) findViewById(R.id.text_uno_name);
        if (unoName != null && !unoName.isEmpty()) {
            // Keeps only the part before the first dot; for example, "ABC123.1" shows "ABC123".
            // Index 0 exists for any non-empty name.
            unoNameText.setText(unoName.split("\\.", -1)[0]);
        }
        // The shown ID, or the layout's default text when no name came in, becomes the profile
        // lookup key; the reply fills latestVersion later.
        fetchFirmwareInfo(unoNameText.getText().toString());
        versionText = (TextView) findViewById(R.id.version_name);
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles between blank and latestVersion. If the fetch hasn't finished
                // yet, the first tap still shows nothing.
                versionText.setText(versionText.getText().toString().isEmpty() ? latestVersion : "");
            }
        });

        // onListItemClick matches the tapped row's text against these same resource strings, so
        // both sides must use the same resources.
        String[] values = new String[]{getString(R.string.WIFI), getString(R.string.ETHERNET)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_scan_device, R.id.list_text_name, values);
        setListAdapter(adapter);

        // Both labels share one listener and one tap counter; the tapped view's ID decides whether
        // to start or stop.
        findViewById(R.id.setup_softap_text).setOnClickListener(softApClickListener);
        findViewById(R.id.setup_stopAp_text).setOnClickListener(softApClickListener);
    }

    // SoftAp Button handler
    private View.OnClickListener softApClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps 1 to 4 only count, tap 5 turns the label red, and tap 6 resets the counter,
            // turns the label black and sends the command. For example, from 0, five taps leave
            // softApState at 5, and the sixth hits the default branch.
            switch (softApState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    softApState++;
                    break;
                case 4:
                    ((TextView) v).setTextColor(Color.RED);
                    softApState++;
                    break;
                default:
                    softApState = 0;
                    ((TextView) v).setTextColor(Color.BLACK);
                    // The commander is created only in bindUnoService, so nothing is sent before a
                    // successful bind.
                    if (bleManager != null && unoCommander != null) {
                        // This 10-second dialog is dismissed by the handler's 400000/400001 case.
                        showProgress(getString(R.string.LOADING), 10000L);
                        if (v.getId() == R.id.setup_softap_text) {
                            unoCommander.startSoftAp();
                        } else {
                            unoCommander.stopSoftAp();
                        }
                    } else {
                        Toast.makeText(SetupUnoActivity.this, R.string.UNO_DISCONNECT, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * A 2001 message retries while the incremented count stays at 3 or below, so the fourth such
     * message gives up. Cases 2000 and 100002 reset it to 0.
     */
    int retryCount = 0; // maximum 3

    private Handler createBleHandler() {
        // Each call makes a new Handler on the calling thread's looper; it is installed in
        // connectBle, on every resume and before each save.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2003:
                        bindUnoService();
                        break;
                    case 2000:
                        // After this point the dialog can't be cancelled, so backing out no longer
                        // triggers the finish set up in connectBle.
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.UNO_READ_INFO));
                        retryCount = 0;
                        Log.i("AndroidAutoTest", "BLE_CONNECTION - 00");
                        break;
                    case 2001:
                        retryCount++;
                        // For example, starting from 0, three 2001 messages trigger three
                        // reconnects, and the fourth shows the failure dialog and clears
                        // unoService.
                        if (retryCount > 3) {
                            retryCount = 0;
                            dismissProgress();
                            ToolHelper.showInfoDialog(getString(R.string.FAIL_CONN_TO_UNO_SENSE), SetupUnoActivity.this);
                            unoService = null;
                            Log.e("AndroidAutoTest", "BLE_CONNECTION - 01");
                        } else {
                            bleManager.getService().connect(unoAddress);
                        }
                        break;
                    case 444:
                        showErrorMessage(getString(R.string.api_response_500));
                        break;
                    case 400:
                        showErrorMessage(getString(R.string.UNO_CRC_ERROR));
                        break;
                    case 2005:
                        showErrorMessage(getString(R.string.UNO_NO_CHAR));
                        break;
                    case 100001:
                        // The alias from the edit box is stored locally under the device ID (the
                        // part before the first dot) before the chain moves on to the device.
                        if ((boolean) msg.obj) {
                            String unoId = unoName.split("\\.", -1)[0];
                            String alias = nameEdit.getText().toString();
                            ContentValues values = new ContentValues();
                            values.put("alias", alias);
                            values.put("id", unoId);

                            MappingDatabase db = new MappingDatabase(getApplicationContext());
                            db.open();
                            // Update-or-insert: if a row with this ID exists, it is updated by its
                            // _id; otherwise a new row is inserted.
                            Cursor cursor = db.queryById(unoId);
                            if (cursor.moveToFirst()) {
                                db.update(cursor.getLong(cursor.getColumnIndex("_id")), values);
                            } else {
                                db.insert(values);
                            }
                            cursor.close();
                            db.close();

                            progressDialog.setMessage(getString(R.string.SET_USERID_2_UNO_SENSE));
                            // The user ID defaults to an empty string when none is stored.
                            unoCommander.setUserId(prefs.getString("User-ID-in-SharedPreference", ""));
                            Log.i("AndroidAutoTest", "SET_DISPLAY_NAME - 00");
                        } else {
                            dismissProgress();
                            ToolHelper.showMessageDialog(getString(R.string.SAVE_DISPLAY_NAME_FAILED), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SET_DISPLAY_NAME - 01");
                        }
                        break;
                    case 100002:
                        dismissProgress();
                        retryCount = 0;
                        // "none" means no display name is stored on the device
                        String displayName = msg.obj.toString();
                        nameEdit.setText(displayName.equals("none") ? unoNameText.getText().toString() : displayName);
                        break;
                    case 100003:
                        // This and the following cases share one pattern: on true, relabel the
                        // dialog and issue the next call; on false, close the dialog and stop the
                        // chain with a message.
                        if ((boolean) msg.obj) {
                            progressDialog.setMessage(getString(R.string.SET_COMPANY_ID_2_UNO_SENSE));
                            unoCommander.setCompanyId(prefs.getString("Company-ID-in-SharedPreference", ""));
                            Log.i("AndroidAutoTest", "SET_USER_ID - 00");
                        } else {
                            dismissProgress();
                            ToolHelper.showMessageDialog(getString(R.string.UNABLE_SET_USERID_2_UNO_SENSE), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SET_USER_ID - 01");
                        }
                        break;
                    case 100004:
                        if ((boolean) msg.obj) {
                            progressDialog.setMessage(getString(R.string.SET_LATITUDE_2_UNO_SENSE));
                            unoCommander.setLatitude(String.valueOf(ToolHelper.getLatitude()));
                            Log.i("AndroidAutoTest", "SET_COMPANY_ID - 00");
                        } else {
                            dismissProgress();
                            ToolHelper.showMessageDialog(getString(R.string.UNABLE_SET_COMPANY_ID_2_UNO_SENSE), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SET_COMPANY_ID - 01");
                        }
                        break;
                    case 100005:
                        if ((boolean) msg.obj) {
                            progressDialog.setMessage(getString(R.string.SET_LONGITUDE_2_UNO_SENSE));
                            unoCommander.setLongitude(String.valueOf(ToolHelper.getLongitude()));
                            Log.i("AndroidAutoTest", "SET_LATITUDE - 00");
                        } else {
                            dismissProgress();
                            ToolHelper.showMessageDialog(getString(R.string.UNABLE_SET_LATITUDE_2_UNO_SENSE), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SET_LATITUDE - 01");
                        }
                        break;
                    case 100006:
                        if ((boolean) msg.obj) {
                            progressDialog.setMessage(getString(R.string.SAVING_SETUP_2_SERVER));
                            unoCommander.saveToServer();
                            Log.i("AndroidAutoTest", "SET_LONGITUDE - 00");
                        } else {
                            dismissProgress();
                            ToolHelper.showMessageDialog(getString(R.string.UNABLE_SET_LONGITUDE_2_UNO_SENSE), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SET_LONGITUDE - 01");
                        }
                        break;
                    case 100007:
                        // The dialog closes before either branch, so no progress is shown while
                        // the reboot result is awaited.
                        dismissProgress();
                        if ((boolean) msg.obj) {
                            unoCommander.reboot();
                            Log.i("AndroidAutoTest", "SAVE_TO_SERVER - 00");
                        } else {
                            ToolHelper.showMessageDialog(getString(R.string.UNABLE_2_SAVE_2_SERVER), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "SAVE_TO_SERVER - 01");
                        }
                        break;
                    case 110000:
                        Log.w(TAG, "REBOOT: " + msg.obj.toString());
                        // Only a true result ends the activity; on false the user stays on this
                        // screen.
                        if ((boolean) msg.obj) {
                            Toast.makeText(SetupUnoActivity.this, R.string.FINISH_SETTING, Toast.LENGTH_LONG).show();
                            finish();
                            Log.i("AndroidAutoTest", "REBOOT_UNO - 00");
                        } else {
                            ToolHelper.showInfoDialog(getString(R.string.FAIL_REBOOT), SetupUnoActivity.this);
                            Log.e("AndroidAutoTest", "REBOOT_UNO - 01");
                        }
                        break;
                    case 400000:
                    case 400001:
                        dismissProgress();
                        String mode = msg.what == 400000 ? "Start" : "Stop";
                        boolean status = true;
                        byte[] result = (byte[]) msg.obj;
                        // The status stays true only if every returned byte is zero. For example,
                        // {0,0} shows "Start = true", {0,2} shows false, and an empty array also
                        // counts as true.
                        for (int i = 0; i < result.length; i++) {
                            if (result[i] != 0x00) {
                                status = false;
                            }
                        }
                        Toast.makeText(SetupUnoActivity.this, mode + " = " + status, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
    }

    private void connectBle() {
        progressDialog.setCancelable(true);
        // Until case 2000 makes the dialog non-cancelable, cancelling it abandons the whole
        // screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        bleManager = new BleClient(mBluetoothAdapter);
        // The handler is attached before bind is called, so it is in place for anything the client
        // reports during binding.
        bleManager.setHandler(createBleHandler());
        bleManager.bind(this, unoAddress);
        // This local reference does not set the field; unoService is assigned only in
        // bindUnoService, the retry failure path and the save listener.
        UnoBleService unoService = bleManager.getService();
        if (unoService != null) {
            boolean connectedStatus = unoService.connect(unoAddress);
            Log.d(TAG, "Connect request result = " + connectedStatus);
        }
    }

    private void bindUnoService() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The 300 ms wait above blocks the calling thread before the service is read.
        unoService = bleManager.getService();
        if (unoService == null) {
            Log.w("mUnoService", "null");
            // Returns without creating a commander, so the save and soft-AP paths that require one
            // do nothing.
            ToolHelper.showInfoDialog(getString(R.string.UNO_DISCONNECT), this);
            return;
        }
        unoCommander = new UnoBleCommander(unoService);
        unoCommander.readInfo();
    }

    // save button handler
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any double quote in the name blocks saving; hasSpecialChars has already shown the
            // dialog naming it.
            if (!hasSpecialChars(nameEdit, new String[]{"\""})) {
                // Without a service, this press only reconnects and does not save; the user has to
                // press save again later.
                if (unoService == null) {
                    unoService = bleManager.getService();
                    // Still no service: the same message as when connecting found none.
                    if (unoService == null) {
                        ToolHelper.showInfoDialog(getString(R.string.UNO_DISCONNECT), SetupUnoActivity.this);
                        return;
                    }
                    showProgress(getString(R.string.RE_CONNECTING), 60000L);
                    unoService.connect(unoAddress);
                } else {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String name = nameEdit.getText().toString();
                    // An empty name, or no commander yet, means the press does nothing visible
                    // after the 300 ms wait.
                    if (!name.isEmpty() && bleManager != null && unoCommander != null) {
                        showProgress(getString(R.string.SAVING), 60000L);
                        // A fresh handler goes in before the chain's first command; the later
                        // steps run in the handler cases 100001 through 110000.
                        bleManager.setHandler(createBleHandler());
                        unoCommander.setDisplayName(name);
                    }
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only when no fragment is visible; otherwise default handling
        // applies, which can pop a network fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && ToolHelper.getVisibleFragments().size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alertdialog_title)
                    .setMessage(R.string.WOULD_U_SAVE_CHANGE)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK takes the same path as the save button; the activity then
                            // finishes only if the chain's reboot succeeds.
                            saveButton.performClick();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            // Returning true consumes the key, so the activity isn't closed behind the dialog.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Collects every listed string found in the text and shows them in one dialog. For example,
     * text a"b with {"\""} shows " and returns true.
     */
    private boolean hasSpecialChars(EditText et, String[] illegalChar) {
        StringBuffer sb = new StringBuffer();
        String etText = et.getText().toString();

        for (String aStr : illegalChar) {
            if (etText.contains(aStr)) {
                sb.append(aStr);
            }
        }

        if (!sb.toString().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.SPECIAL_CHAR)
                    .setMessage(sb.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Network choices are ignored while the save button is disabled.
        if (!saveButton.isEnabled()) {
            return;
        }
        // The tapped row's label is read back from its view and compared with the localized
        // strings below.
        String name = ((TextView) l.getChildAt(position).findViewById(R.id.list_text_name)).getText().toString();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Visible fragments are removed in the same transaction, so only one settings fragment is
        // shown at a time.
        for (Fragment fragment : ToolHelper.getVisibleFragments()) {
            ft.remove(fragment);
        }

        String fragmentTag = "";
        // A label matching neither string adds no fragment, but the commit still applies the
        // removals.
        if (name.equals(getString(R.string.WIFI))) {
            fragmentTag = "NETWORK_SETTING_WIFI";
            ft.replace(android.R.id.content, WifiScanFragment.newInstance(bleManager, unoCommander), fragmentTag);
            ft.addToBackStack(fragmentTag);
        } else if (name.equals(getString(R.string.ETHERNET))) {
            fragmentTag = "NETWORK_SETTING_ETHER";
            ft.replace(android.R.id.content, EthernetSetupFragment.newInstance(bleManager, unoCommander), fragmentTag);
            ft.addToBackStack(fragmentTag);
        }

        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleManager != null) {
            bleManager.setHandler(createBleHandler());
        }
    }

    /**
     * Closing the dialog and cancelling its timeout happen together, and only while the dialog is
     * still showing.
     */
    void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            timer.cancel();
        }
    }

    void showProgress(String message, long time) {
        // Replaces the field, so later dismissProgress calls act on this newest dialog.
        progressDialog = ProgressDialog.show(this, "", message);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each call starts a new Timer with one task that fires after the given milliseconds. The
        // task receives the unoService held at this moment, which is still null during onCreate.
        timer = new Timer();
        timer.schedule(ToolHelper.createBleTimeoutTask(this, unoService, progressDialog), time);
    }

    /**
     * Fetch Firmware Information
     *
     * @param name id of uno sense
     */
    private void fetchFirmwareInfo(String name) {
        // The request map uses the keys that ApiRequestTask reads for URL, headers and method; the
        // device ID is appended to the path.
        HashMap<String, Object> request = new HashMap<>();
        request.put("URL-for-Simple-AsyncTask", "https://api.sensor-cloud.example/api/v1/ipcses/deviceprofile/" + name);
        HashMap<String, String> header = new HashMap<>();
        // Missing credentials are sent as empty strings rather than being left out.
        header.put("user_id", prefs.getString("User-ID-in-SharedPreference", ""));
        header.put("api_token", prefs.getString("APIT-token-in-SharedPreference", ""));
        request.put("Head-for-Simple-AsyncTask", header);
        request.put("Method-for-Simple-AsyncTask", "GET");

        // Runs on ToolHelper's shared thread pool; the reply comes back through the handler below.
        new ApiRequestTask(this, createFirmwareHandler()).executeOnExecutor(ToolHelper.threadPool, request);
    }

    private Handler createFirmwareHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only status 200 is handled; any other code leaves latestVersion empty.
                    case 200:
                        try {
                            JSONObject jObj = new JSONObject(msg.obj.toString());
                            // The "data" and "firmware" members are read as strings and parsed
                            // again as JSON.
                            JSONObject dataObj = new JSONObject(jObj.getString("data"));
                            JSONArray array = new JSONArray(dataObj.getString("firmware"));
                            // Takes the last array element's version. An empty array makes get(-1)
                            // throw JSONException, which is caught, leaving latestVersion
                            // unchanged.
                            latestVersion = ((JSONObject) array.get(array.length() - 1)).getString("version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }
}
