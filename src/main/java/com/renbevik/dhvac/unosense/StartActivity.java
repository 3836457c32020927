/*
 * Runs the start screen: it checks location permission, network and Bluetooth, shows activation or
 * scan controls depending on a stored verification code, and talks to the server. Each resume of
 * an activated, non-notification launch posts an activation request. Its handler stores user
 * credentials, has UnoBeaconService monitor the returned UUID, then starts a mapping sync whose
 * handler upserts device rows into MappingDatabase. Both requests share the progressDialog and
 * timer fields, and once onPause dismisses the dialog any later reply is dropped. Launches from a
 * notification skip the requests and pass the opening time to UnoBeaconService.
 */
package com.renbevik.dhvac.unosense;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.activation.TermsDialogFragment;
import com.renbevik.dhvac.unosense.beacon.NotificationActivity;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.MappingDatabase;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.renbevik.dhvac.unosense.tools.UnoSelectListener;
import com.flurry.android.FlurryAgent;
import com.velvotor.delta.unolib.application.UnoLibApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements View.OnClickListener, UnoSelectListener{

    ImageButton infoButton;
    Button activateButton;
    ImageButton unoButton;
    View scanView;
    SharedPreferences prefs;
    /**
     * Holds the 60-second timeout for the request in flight. Each request replaces it, and a
     * handler or onPause/onResume cancels it.
     */
    Timer timer;
    /**
     * The dialog of the latest request. Each handler captures the dialog current when it is
     * created and drops replies once that dialog is no longer showing.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * Set in onResume from NotificationActivity's flag; it decides between running the server
     * requests and handling a notification opening.
     */
    boolean fromNotification = false;
    boolean resumed = true;

    /**
     * Only the info button gets its listener here; updateButtonState wires or clears the other
     * three on each resume.
     */
    private void bindViews(){
        infoButton = (ImageButton) findViewById(R.id.start_btn_info);
        unoButton = (ImageButton) findViewById(R.id.start_btn_uno);
        activateButton = (Button) findViewById(R.id.start_btn_activate);
        scanView = findViewById(R.id.start_view_scan);


        infoButton.setOnClickListener(this);

    }

    private boolean checkLocationPermission() {
        // Asks only when neither fine nor coarse location is granted. Request code 2201 routes the
        // answer to onRequestPermissionsResult, and onStart ignores the returned boolean.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2201);
            return false;
        }
        else
        {
            FlurryAgent.logEvent("GPS PERMISSION OK");
            return true;
        }
    }

    private void activateDevice() {
        // A non-cancelable spinner that keeps the screen on. It must be assigned before
        // createActivationHandler runs, because the handler captures it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.ACTIVATING), true, false);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HashMap<String, Object> requestParam = new HashMap<String, Object>();
        requestParam.put("URL-for-Simple-AsyncTask", "https://service.example/api/v1/companies/users");

        Map<String, String> head = new HashMap<String, String>();
        head.put("Content-Type", "application/json; charset=utf-8");
        JSONObject contents = new JSONObject();
        // The JSON body carries a Content-Type entry, the login email and verification code read
        // from preferences, and the device serial as the push token. Missing preferences are sent
        // as empty strings.
        try {
            contents.put("Content-Type", "application/x-www-form-urlencoded");
            contents.put("email", prefs.getString("Login-email-in-SharedPreference", ""));
            contents.put("code", prefs.getString("Verification-code-in-SharedPreference", ""));
            contents.put("pushtoken", Build.SERIAL);
        }catch (JSONException e){e.printStackTrace();}
        requestParam.put("Head-for-Simple-AsyncTask", head);
        requestParam.put("Content-for-Simple-AsyncTask", contents.toString());
        requestParam.put("Method-for-Simple-AsyncTask", "POST");

        // ApiRequestTask runs on ToolHelper's shared pool and reports through the handler, which
        // treats msg.what 200 as success and reads the body from msg.obj.
        AsyncTask async = new ApiRequestTask(this, createActivationHandler()).executeOnExecutor(ToolHelper.threadPool, requestParam);

        timer = new Timer();
        // After 60 * 1000 = 60000 ms the ToolHelper timeout task runs against this request and
        // dialog, unless a handler cancels the timer first.
        timer.schedule(ToolHelper.createAsyncTimeoutTask(this, async, progressDialog), 60 * 1000);

    }
    private void updateButtonState()
    {
        // A non-empty stored verification code counts as activated: activation is hidden and the
        // Uno button and scan area become live. Otherwise the reverse holds, and the Uno button is
        // greyed by a 180-alpha white overlay.
        if(!getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", MODE_PRIVATE).getString("Verification-code-in-SharedPreference", "").isEmpty())
        {

            activateButton.setEnabled(false);
            // INVISIBLE keeps the button's space in the layout. onResume also reads this
            // visibility as the activated flag, so it must match the preference.
            activateButton.setVisibility(View.INVISIBLE);
            scanView.setEnabled(true);
            unoButton.setEnabled(true);
            // Alpha 0 removes the grey-out applied in the inactive branch.
            unoButton.setColorFilter(Color.argb(0, 255, 255, 255));
            unoButton.setOnClickListener(this);
            scanView.setOnClickListener(this);
            activateButton.setOnClickListener(null);
        }
        else {
            scanView.setEnabled(false);
            unoButton.setEnabled(false);
            unoButton.setColorFilter(Color.argb(180, 255, 255, 255));
            activateButton.setEnabled(true);
            activateButton.setOnClickListener(this);
            unoButton.setOnClickListener(null);
            scanView.setOnClickListener(null);
        }
    }
    private boolean checkBluetoothReady(){
        // Without BLE a message is shown. With BLE but the adapter off, the system is asked to
        // enable it under request code 11101. In both cases onResume returns early.
        if (!UnoLibApplication.isBleSupported(this)) {
            ToolHelper.showMessageDialog(getString(R.string.alertdialog_noble), this);
            return false;
        } else if (!UnoLibApplication.isBluetoothEnabled(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11101);
            return false;
        }

        return true;
    }

    private Handler createActivationHandler() {
        // Captured now so that later replies are checked against this request's dialog, not
        // whichever dialog the field holds by then.
        final ProgressDialog requestDialog = progressDialog;
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // onPause closes the request's dialog: a reply after that belongs to a request
                // the screen has left, and the next resume asks again.
                if(!requestDialog.isShowing()) {
                    return;
                }
                // Any status other than 200 ends the flow with an error dialog, and no sync
                // follows.
                if(msg.what != 200) {
                    progressDialog.dismiss();
                    timer.cancel();
                    ToolHelper.showInfoDialog(getString(R.string.ACTIVATION_ERROR), StartActivity.this);
                    super.handleMessage(msg);
                    return;
                }

                try {
                    // The body's data field is itself a JSON string, so it is parsed a second time
                    // before the account fields are read.
                    String jsonstringbody = msg.obj.toString();
                    JSONObject jsonObject = new JSONObject(jsonstringbody);
                    jsonstringbody = jsonObject.getString("data");
                    jsonObject = new JSONObject(jsonstringbody);

                    final SharedPreferences.Editor spe = getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE).edit();

                    // Each apply writes the edits made so far. A missing key throws JSONException,
                    // which leaves later keys unwritten but still reaches the sync below.
                    spe.putString("User-ID-in-SharedPreference", jsonObject.getString("user_id")).apply();
                    spe.putString("Company-ID-in-SharedPreference", jsonObject.getString("company_id")).apply();
                    spe.putString("APIT-token-in-SharedPreference", jsonObject.getString("api_token")).apply();
                    spe.putString("Role-in-SharedPreference", jsonObject.getString("role")).apply();

                    spe.putString("Beacon_UUID-in-SharedPreference", jsonObject.getString("uuid")).apply();
                    Intent appService = new Intent(StartActivity.this, UnoBeaconService.class);
                    // BIND_AUTO_CREATE creates the service if needed. Once connected it starts
                    // monitoring the UUID just stored and unbinds at once, so the connection lasts
                    // only for that call.
                    bindService(appService, new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            UnoBeaconService beaconService = ((UnoBeaconService.LocalBinder) service).getService();
                            Log.i("Start", "Login ok!");

                            beaconService.startMonitoring(getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", MODE_PRIVATE).getString("Beacon_UUID-in-SharedPreference", ""));
                            unbindService(this);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {

                        }
                    }, BIND_AUTO_CREATE);

                    FlurryAgent.setUserId(prefs.getString("Login-email-in-SharedPreference", ""));
                    FlurryAgent.logEvent("User_Verified_And_Enter_UNO");

                }catch (JSONException e){e.printStackTrace();}

                // Reached after success or a parse error. The sync then opens its own dialog and
                // timer, replacing these fields.
                progressDialog.dismiss();
                timer.cancel();
                syncMappingData();
            }
        };


    }

    private void syncMappingData() {
        // Assigned before createSyncHandler so that the handler captures this dialog.
        progressDialog = ProgressDialog.show(this, "", StartActivity.this.getString(R.string.LOADING), true, false);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        HashMap<String, Object> requestParam = new HashMap<String, Object>();
        requestParam.put("URL-for-Simple-AsyncTask", "https://service.example/api/v1/companies/ipcses/mtable/create/000000");

        Map<String, String> head = new HashMap<String, String>();
        head.put("Accept", "*/*");
        // The credentials stored by the activation handler go as headers; any the handler did not
        // store are sent as empty strings.
        head.put("user_id", prefs.getString("User-ID-in-SharedPreference", ""));
        head.put("api_token", prefs.getString("APIT-token-in-SharedPreference", ""));
        head.put("company_id", prefs.getString("Company-ID-in-SharedPreference", ""));

        requestParam.put("Head-for-Simple-AsyncTask", head);
        requestParam.put("Method-for-Simple-AsyncTask", "GET");


        AsyncTask async = new ApiRequestTask(this, createSyncHandler()).executeOnExecutor(ToolHelper.threadPool, requestParam);

        timer = new Timer();
        timer.schedule(ToolHelper.createAsyncTimeoutTask(this, async, progressDialog), 60 * 1000);

    }

    private Handler createSyncHandler() {
        final ProgressDialog requestDialog = progressDialog;
        return new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // As with activation, a reply to a request the screen has left is dropped.
                if (!requestDialog.isShowing()) {
                    return;
                }
                // A failed status is only reported to FlurryAgent. The dialog is still closed
                // below and the foreground flag still set.
                if (msg.what != 200) {
                    FlurryAgent.onError("Sync_IPCS_MappingData_Failed", ""+msg.obj,"");
                } else {
                    try {
                        JSONArray deviceList;

                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        deviceList = new JSONArray(jsonObject.getString("data"));

                        MappingDatabase mappingDatabase = new MappingDatabase(getApplicationContext());
                        mappingDatabase.open();

                        for (int i = 0; i < deviceList.length(); i++) {

                            jsonObject = deviceList.getJSONObject(i);

                            try {
                                // config.ipcs holds a JSON string that is parsed separately for id
                                // and alias, and update holds another for verid and status. A
                                // missing field skips only that device.
                                final String id = new JSONObject(jsonObject.getString("config")).getString("ipcs");
                                final String name = new JSONObject(id).getString("id");
                                final String alias = new JSONObject(id).getString("alias");
                                final String verid = new JSONObject(new JSONObject(jsonObject.getString("update")).toString()).getString("verid");
                                final String status = new JSONObject(new JSONObject(jsonObject.getString("update")).toString()).getString("status");

                                ContentValues rowV = new ContentValues();
                                rowV.put("id", name);
                                rowV.put("alias", alias);
                                rowV.put("verid", verid);
                                rowV.put("status", status);

                                // The ipcs id is the key: an existing row is updated by its _id,
                                // otherwise a new row is inserted, so repeated syncs do not
                                // duplicate devices.
                                Cursor cursor = mappingDatabase.queryById(name);
                                if (cursor.moveToFirst()) {
                                    mappingDatabase.update(cursor.getLong(cursor.getColumnIndex("_id")), rowV);
                                } else {
                                    mappingDatabase.insert(rowV);
                                }

                                cursor.close();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Rows from earlier syncs that are absent from this list stay in the
                        // database.
                        mappingDatabase.close();

                        FlurryAgent.logEvent("Sync_IPCS_MappingData_Success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                progressDialog.dismiss();
                timer.cancel();

                // Re-marks the app as foreground once the sync finishes, except for a launch that
                // came from a notification.
                if(!fromNotification) {
                    UnoBeaconService.setAppForeground(true);
                }
            }
        };
    }

    @Override
    public void onUnoSelected(String data) {
        // Only the exact string "true" triggers a sync; any other value is ignored, and data must
        // not be null.
        if(data.equals("true"))
            syncMappingData();


    }

    @Override
    public void onUnoFound(String data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set for every result, since returning here means an activity started for a result has
        // closed.
        UnoBeaconService.setAppForeground(true);


        switch (requestCode)
        {
            case 11101:
                // Declining to turn Bluetooth on only shows a toast; the onResume that follows
                // asks again through checkBluetoothReady.
                if(resultCode == RESULT_CANCELED)
                {
                    Toast.makeText(this, R.string.alertdialog_nobluetooth, Toast.LENGTH_LONG).show();
                }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.start_btn_activate:
                // Activation goes through the terms dialog rather than straight to the request.
                TermsDialogFragment.newInstance().show(getFragmentManager(), "TAG_OF_LEGAL_FRAGMENT");
                return;
            case R.id.start_btn_uno:
            case R.id.start_view_scan:
                // Both entries are disabled first so that a double tap cannot launch MainActivity
                // twice; updateButtonState re-enables them on the next resume. The static scan
                // flag on MainActivity is set before the launch.
                scanView.setEnabled(false);
                unoButton.setEnabled(false);
                MainActivity.scanModeEnabled = true;
                Intent it = new Intent(StartActivity.this, MainActivity.class);

                StartActivity.this.startActivity(it);
                return;
            case R.id.start_btn_info:
                InfoFragment.newInstance().show(getFragmentManager(), "TAG_OF_INFO_FRAGMENT");
                return;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        // The same preferences file is also opened by name in updateButtonState and in both
        // handlers.
        prefs = getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", MODE_PRIVATE);
        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        MainActivity.notificationPending = false;

        // Closing the dialog here abandons any request in flight: its handler finds the dialog
        // hidden and drops the reply.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                timer.cancel();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2201: {
                // `grantResults[0]` is the coarse-location answer, the first in the requested
                // array; an interrupted request gives none and counts as denied. An already
                // showing warning is not stacked with a second one.
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){

                    FlurryAgent.setAge(0);

                    if(alertDialog != null) {
                        if(alertDialog.isShowing())
                            return;
                    }

                    alertDialog = ToolHelper.createGpsWarningDialog(this);
                    alertDialog.show();
                }
                else
                {
                    FlurryAgent.logEvent("GPS PERMISSION OK");
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Clears a dialog left from a request begun before the last pause, so the requests below
        // start fresh.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
                timer.cancel();
            }
        }

        // Without BLE, or with Bluetooth off, nothing after this runs, including the button update
        // and activation.
        if(!checkBluetoothReady()) return;


        MainActivity.notificationPending = false;
        UnoBeaconService.setAppForeground(true);

        // The notification flag is read once and reset, so only the first resume after a
        // notification opening counts as one.
        if(NotificationActivity.isOpenedFromNotification()) {
            fromNotification = true;
            NotificationActivity.setOpenedFromNotification(false);
        }
        else
            fromNotification = false;

        resumed = true;
        // Must run before the visibility check below, which depends on the state it sets.
        updateButtonState();

        if(!fromNotification) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragmentEmail = fm.findFragmentByTag("EMAIL_SETTING");
            if (fragmentEmail != null) {
                // Removes a leftover EMAIL_SETTING fragment on normal launches.
                ft.remove(fragmentEmail).commit();
            }

            // Invisible means a verification code is stored, so an activated device repeats
            // activation and the sync on every resume.
            if (activateButton.getVisibility() == View.INVISIBLE) {
                activateDevice();
            }
        }
        else{
            // Passes the current time in milliseconds instead of running the requests.
            UnoBeaconService.handleNotificationOpened(Calendar.getInstance().getTimeInMillis(), this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume each time the screen becomes visible, and the permission answer is
        // not waited for. With no connection only a dialog is shown, and onResume still goes on to
        // send requests.
        checkLocationPermission();
        if (!ToolHelper.isNetworkConnected(this)) {

            ToolHelper.showInfoDialog(getString(R.string.NO_INTERNET_CONN), this);
        }

    }


}
