/*
 * Shows a full-screen dialog where the user ticks how a room feels (stuffy, windy, comfortable,
 * cold, hot), can set a target temperature, and posts that feedback for the device id held in the
 * static ipcsId. Submitting first checks the choices and the target. It then runs a Bluetooth LE
 * scan of up to five seconds for a device whose name prefix matches ipcsId, uploads at once on a
 * match or asks for confirmation otherwise, and gives up on the upload after thirty seconds. While
 * the dialog is active, a bound beacon service reports ranged beacons, and a near beacon tied to
 * another device is looked up on the server and offered as a switch. The active flag and the
 * service's static listening switch together gate these callbacks, and the static fields set by
 * newInstance carry the device id and reading into the instance.
 */
package com.renbevik.dhvac.unosense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.beacon.BeaconUuidListener;
import com.renbevik.dhvac.unosense.beacon.NotificationActivity;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.renbevik.dhvac.unosense.tools.UnoSelectListener;
import com.velvotor.delta.unolib.application.BleClient;
import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.flurry.android.FlurryAgent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends DialogFragment
{

    /**
     * originalIpcsId, ipcsId and currentTemperature are static, so every instance shares them and
     * they hold whatever the latest newInstance call set; only the first factory sets
     * originalIpcsId, which onDestroy compares with ipcsId to see whether the user switched
     * device.
     */
    private static String originalIpcsId;
    /**
     * The device the feedback goes to; the QR result and the switch dialog replace it. Its part
     * before the first dot is the name matched against scanned Bluetooth names and passed to
     * findDeviceName.
     */
    private static String ipcsId;
    private static double currentTemperature;
    public static final String TAG = FeedbackFragment.class.getSimpleName();
    TextView nameText;
    ListView feelingList;
    Button submitButton;
    SimpleAdapter feelingAdapter;
    UnoSelectListener feedbackListener;
    EditText currentTempField, editTempField;
    ImageButton addButton, minusButton;
    CheckBox tempCheckBox;
    BluetoothAdapter bluetoothAdapter;
    BleClient unoConnection;
    List<String> nearbyIpcsNames;
    boolean scanning;
    /**
     * Holds either a ScanCallback or a LeScanCallback, chosen by the same API-level test used in
     * createScanCallback, startScan and stopScan, so the casts there match what was built.
     */
    Object scanCallback;
    BeaconUuidListener beaconListener;
    UnoBeaconService beaconService;
    ProgressDialog progressDialog;
    Timer timer;
    private SharedPreferences preferences;
    private Context context;
    /**
     * Row order of the list: 0 stuffy, 1 windy, 2 comfortable, 3 cold, 4 hot; feelingIconIds,
     * feelingLabels and feelingValues follow the same order, and submitFeedback reads
     * feelingValues by these positions.
     */
    private int[] feelingLabelIds = {R.string.FEELING_STUFFY, R.string.TOO_WINDY, R.string.COMFORTABLE,
                                     R.string.FEELING_COLD, R.string.FEELING_HOT};
    private String[] feelingLabels = new String[feelingLabelIds.length];
    private int[] feelingIconIds = {R.drawable.icon_stuffy, R.drawable.icon_windy, R.drawable.icon_comfortable,
                                    R.drawable.icon_cold, R.drawable.icon_hot};
    /**
     * "1" for each ticked row and "0" otherwise, rewritten from the rows after every click.
     */
    private String[] feelingValues = {"0", "0", "0", "0", "0"};
    /**
     * Set only after a successful upload; onDestroy passes it to the beacon listener, so null
     * there means nothing was sent.
     */
    private String uploadedIpcsId = null;
    /**
     * 0 when neither cold nor hot is ticked, 1 for hot and 2 for cold; the step buttons use it to
     * keep the target from moving past the reading in the wrong direction.
     */
    private int feedbackMode = 0;
    DecimalFormat tempFormat = new DecimalFormat("0.0");
    /**
     * True from onResume or view restore until pause, view destruction, destruction or a submit
     * tap; the lookup handlers and showSwitchDialog do nothing while it is false.
     */
    boolean active = false;
    /**
     * Beacon tied to the current device. It is null when the fragment was opened without beacon
     * arguments. After a QR scan it is empty with zero major and minor, which makes any near
     * beacon count as a different one.
     */
    private String beaconUuid;
    private int beaconMajor, beaconMinor;
    /**
     * On connection takes the service from its local binder, passes 3200 for both scan periods and
     * registers the ranging listener below; onPause resets the service's intervals.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            UnoBeaconService.LocalBinder binder = (UnoBeaconService.LocalBinder) service;
            beaconService = binder.getService();
            beaconService.setScanPeriods(
                    3200,
                    3200);
            beaconService.setBeaconCallback(beaconRangingListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    /**
     * Runs for each ranging pass of the bound service and does nothing while the service's
     * listening switch is off. requestIpcsForBeacon and showSwitchDialog turn that switch off, so
     * only one lookup or prompt runs at a time.
     */
    private BeaconManager.BeaconRangingListener beaconRangingListener = new BeaconManager.BeaconRangingListener() {
        @Override
        public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons)
        {
            if (!UnoBeaconService.isBeaconListening())
            {
                Log.w(TAG, "Beacon not listening");
                return;
            }

            if (beacons != null && beacons.size() > 0)
            {
                // Only the strongest beacon counts, and only when its estimated proximity is
                // immediate or near; farther beacons are logged and ignored.
                Beacon nearestBeacon = NotificationActivity.getStrongestBeacon(beacons);
                Proximity beaconProximity = RegionUtils.computeProximity(RegionUtils.computeAccuracy(nearestBeacon));

                if (beaconProximity == Proximity.IMMEDIATE ||
                        beaconProximity == Proximity.NEAR)
                {
                    // With no known beacon, the lookup uses the nearby handler, which prompts only
                    // if the server maps this beacon to a device other than the current one.
                    if (beaconUuid == null)
                    {
                        requestIpcsForBeacon(nearestBeacon.getProximityUUID().toString().toLowerCase(), nearestBeacon.getMajor(),
                                nearestBeacon.getMinor(), false);
                    }
                    else if (beaconUuid.equals(nearestBeacon.getProximityUUID().toString().toLowerCase()) &&
                            beaconMajor == nearestBeacon.getMajor() &&
                            beaconMinor == nearestBeacon.getMinor())
                    {
                        // Same uuid, major and minor as the current beacon: nothing changes and
                        // listening stays on.
                        Log.w("Feedback", "Nearest beacon is the same IPCS.");
                    }
                    else
                    {
                        // A different beacon is closer, so the lookup uses the beacon handler,
                        // which offers the switch whenever the server answers with 200.
                        Log.w("Feedback", "There is another beacon is closer.");
                        requestIpcsForBeacon(nearestBeacon.getProximityUUID().toString().toLowerCase(), nearestBeacon.getMajor(),
                                nearestBeacon.getMinor(), true);
                    }
                }
                else
                {
                    Log.w(TAG, "Beacon too far - " + beaconProximity.toString());
                }
            }
        }
    };
    /**
     * Enforces which feelings may be ticked together. Comfortable clears all others, stuffy and
     * windy exclude each other, and cold and hot exclude each other, while stuffy or windy may
     * pair with cold or hot. For example, ticking cold while hot is ticked clears hot and sets
     * feedbackMode to 2.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Each row is a LinearLayout whose second child is the CheckedTextView; other rows are
            // reached by child index through getRowAt.
            CheckedTextView checkedTextView = getCheckedTextView((LinearLayout) view);
            checkedTextView.setChecked(!checkedTextView.isChecked());

            if (checkedTextView.isChecked())
            {
                switch (position)
                {
                    case 0:
                        getCheckedTextView(getRowAt(parent, 1)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 2)).setChecked(false);
                        // The target temperature checkbox is enabled only while a reading exists;
                        // ticking comfortable disables it instead.
                        updateCheckBoxState(currentTemperature != -99);
                        break;

                    case 1:
                        getCheckedTextView(getRowAt(parent, 0)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 2)).setChecked(false);
                        updateCheckBoxState(currentTemperature != -99);
                        break;

                    case 2:
                        getCheckedTextView(getRowAt(parent, 0)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 1)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 3)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 4)).setChecked(false);
                        feedbackMode = 0;
                        updateCheckBoxState(false);
                        break;

                    case 3:
                        getCheckedTextView(getRowAt(parent, 2)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 4)).setChecked(false);
                        feedbackMode = 2;
                        updateCheckBoxState(currentTemperature != -99);
                        // Ticking cold resets a target below the reading, and ticking hot resets
                        // one above it, so the stored target never points the opposite way.
                        checkTempRange(false, true);
                        break;

                    case 4:
                        getCheckedTextView(getRowAt(parent, 2)).setChecked(false);
                        getCheckedTextView(getRowAt(parent, 3)).setChecked(false);
                        feedbackMode = 1;
                        updateCheckBoxState(currentTemperature != -99);
                        checkTempRange(true, false);
                        break;

                    default:
                        break;
                }
            }
            else
            {
                // After an untick, the mode falls back to 0 once neither cold nor hot remains, and
                // the checkbox is disabled once none of stuffy, windy, cold or hot is left.
                if (!getCheckedTextView(getRowAt(parent, 3)).isChecked() &&
                        !getCheckedTextView(getRowAt(parent, 4)).isChecked())
                {
                    feedbackMode = 0;
                }

                if (!getCheckedTextView(getRowAt(parent, 0)).isChecked() &&
                        !getCheckedTextView(getRowAt(parent, 1)).isChecked() &&
                        !getCheckedTextView(getRowAt(parent, 3)).isChecked() &&
                        !getCheckedTextView(getRowAt(parent, 4)).isChecked())
                {
                    updateCheckBoxState(false);
                }
            }

            // Copies every row's state into feelingValues, so the array mirrors the list after
            // each click.
            for (int i = 0; i < feelingValues.length; i++)
            {
                feelingValues[i] = toFlag(getCheckedTextView(getRowAt(parent, i)).isChecked());
            }
        }
    };
    /**
     * Moves the target to the next half-degree step. From 22.3 the offset is about 0.3, so minus
     * gives 22.0 and plus gives 22.5. From 22.0 the offset is 0, so minus gives 21.5 and plus
     * gives 22.5. Does nothing while the field is empty.
     */
    private View.OnClickListener tempStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (editTempField.getText().toString().isEmpty())
            {
                return;
            }

            double tempValue = Double.valueOf(editTempField.getText().toString());
            double offset = tempValue % 0.5;

            if (v.getId() == R.id.feedbk_btn_minus)
            {
                tempValue = offset > 0 ? tempValue - offset : tempValue - 0.5;
            }
            else
            {
                tempValue = tempValue - offset + 0.5;
            }

            // Reads the reading from its field rather than the static value; with hot (mode 1) a
            // step above the reading, or with cold (mode 2) a step below it, is clamped back to
            // the reading.
            double currentTemperature = Double.valueOf(currentTempField.getText().toString());
            if ((feedbackMode == 1 && tempValue > currentTemperature) ||
                    (feedbackMode == 2 && tempValue < currentTemperature))
            {
                tempValue = currentTemperature;
            }

            // Formatting to one decimal also hides the small remainder the floating-point modulo
            // can leave.
            editTempField.setText(tempFormat.format(tempValue));
        }
    };
    /**
     * Stops beacon prompts and disables the button before checking anything; the failing checks
     * re-enable it. With a feeling chosen, a valid target and Bluetooth usable, it makes a new
     * BleClient and starts the five-second scan that leads to the upload.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            UnoBeaconService.setBeaconListening(false);
            active = false;
            submitButton.setEnabled(false);

            if (!hasSelectedFeeling())
            {
                submitButton.setEnabled(true);
                Toast.makeText(context, R.string.NO_FEEDBACK, Toast.LENGTH_LONG).show();
                return;
            }

            if (!validateInputs())
            {
                return;
            }

            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // ToolHelper decides here whether Bluetooth is usable; when it is not, the submit
            // stops and the button works again.
            boolean bluetoothReady = ToolHelper.checkBluetoothEnabled(context, bluetoothAdapter);

            if (!bluetoothReady)
            {
                submitButton.setEnabled(true);
                return;
            }

            unoConnection = new BleClient(bluetoothAdapter);

            // The scanning flag keeps a second tap from starting another scan while one is
            // running.
            if (!scanning)
            {
                startScan();
            }
        }
    };

    /**
     * Returns the second child of a list row, which holds the check state.
     */
    private CheckedTextView getCheckedTextView(LinearLayout layout)
    {
        return (CheckedTextView) layout.getChildAt(1);
    }

    private LinearLayout getRowAt(AdapterView parent, int position)
    {
        return (LinearLayout) parent.getChildAt(position);
    }

    /**
     * For entry without a beacon: sets the original id, the current id and the reading in the
     * static fields and attaches no arguments, so onCreate leaves the beacon fields unset.
     */
    public static FeedbackFragment newInstance(String ipcsId, double temp)
    {
        FeedbackFragment.originalIpcsId = ipcsId;
        FeedbackFragment.ipcsId = ipcsId;
        currentTemperature = temp;
        return new FeedbackFragment();
    }

    /**
     * For entry from a beacon: sets the current id and the reading and passes uuid, major and
     * minor as string arguments, which onCreate parses; originalIpcsId is left as it was.
     */
    public static FeedbackFragment newInstance(String ipcsId, String uuid, String major, String minor, double temp)
    {
        FeedbackFragment.ipcsId = ipcsId;
        currentTemperature = temp;
        Bundle bundle = new Bundle();
        FeedbackFragment fragment = new FeedbackFragment();

        bundle.putString("uuid", uuid);
        bundle.putString("major", major);
        bundle.putString("minor", minor);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Joins the map as URL-encoded key=value pairs separated by "&", in the map's iteration order;
     * {"a": "x y"} gives "a=x+y", and an empty map gives an empty string.
     */
    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean firstIteration = true;

        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (firstIteration)
            {
                firstIteration = false;
            }
            else
            {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Looks up the device id for a beacon with a GET request on the shared thread pool. Listening
     * is switched off first. The chosen handler switches it back on when the lookup ends without a
     * prompt, unless the fragment is inactive.
     */
    private void requestIpcsForBeacon(String uuid, int major, int minor, boolean shouldShow)
    {
        UnoBeaconService.setBeaconListening(false);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("URL-for-Simple-AsyncTask", "https://service.example/api/v1/ipcses/beacon/" +
                uuid.toLowerCase() + "/" + major + "/" + minor);
        HashMap<String, String> httpHead = new HashMap<String, String>();

        httpHead.put("Content-Type", "application/json; charset=utf-8");
        data.put("Head-for-Simple-AsyncTask", httpHead);
        data.put("Method-for-Simple-AsyncTask", "GET");

        // shouldShow picks the handler that prompts on any 200 answer; otherwise the nearby
        // handler first compares the answer with the current device id.
        if (shouldShow)
        {
            new ApiRequestTask(context, createBeaconHandler()).executeOnExecutor(ToolHelper.threadPool, data);
        }
        else
        {
            new ApiRequestTask(context, createNearbyHandler()).executeOnExecutor(ToolHelper.threadPool, data);
        }
    }

    /**
     * Asks whether to switch to another device; accepting replaces the static ipcsId, the beacon
     * triple and the shown name, and turns listening back on. Shown only while active.
     */
    private void showSwitchDialog(final String newIpcsId, final String newUuid, final String newMajor,
                                  final String newMinor)
    {
        if (!active)
        {
            return;
        }

        UnoBeaconService.setBeaconListening(false);
        new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog))
                .setTitle("")
                .setMessage(R.string.UNO_LEARNING_ANOTHER)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FeedbackFragment.ipcsId = newIpcsId;
                        FeedbackFragment.this.beaconUuid = newUuid;
                        beaconMajor = Integer.valueOf(newMajor);
                        beaconMinor = Integer.valueOf(newMinor);
                        nameText.setText(ToolHelper.findDeviceName(context, ipcsId.split("\\.", -1)[0]));
                        NotificationActivity.setPendingName(ipcsId);
                        UnoBeaconService.setBeaconListening(true);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Enables or greys out the checkbox; the target controls follow and are usable only when the
     * checkbox is both enabled and ticked.
     */
    private void updateCheckBoxState(boolean isEnable)
    {
        tempCheckBox.setEnabled(isEnable);
        tempCheckBox.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.gray_button : R.color.text_light_gray));
        updateTempFieldState(isEnable && tempCheckBox.isChecked());
    }

    /**
     * Resets a target that points the wrong way to the reading and unticks the checkbox; isCheckUp
     * rejects a target above the reading, isCheckDown one below it. With reading 24.0 and target
     * 25.0, checkTempRange(true, false) sets the target back to 24.0.
     */
    private void checkTempRange(boolean isCheckUp, boolean isCheckDown)
    {
        // Without a reading the checkbox is disabled and the fields show the no-data symbol.
        if (!tempCheckBox.isEnabled())
        {
            return;
        }
        double editTempValue = Double.valueOf(editTempField.getText().toString());
        double currentTempFieldValue = Double.valueOf(currentTempField.getText().toString());

        if ((isCheckUp && editTempValue > currentTempFieldValue) ||
                (isCheckDown && editTempValue < currentTempFieldValue))
        {
            tempCheckBox.setChecked(false);
            editTempField.setText(tempFormat.format(currentTempFieldValue));

        }
    }

    /**
     * Switches the step buttons and the target field together; the tinted red marks the target as
     * disabled.
     */
    private void updateTempFieldState(boolean isEnable)
    {
        addButton.setEnabled(isEnable);
        minusButton.setEnabled(isEnable);
        editTempField.setEnabled(isEnable);
        editTempField.setTextColor(ContextCompat.getColor(context, isEnable ? R.color.warn_red : R.color.warn_red_tint));
    }

    /**
     * Encodes a tick as the "1" or "0" string that the payload and the checks here compare
     * against.
     */
    private String toFlag(boolean value)
    {
        return value ? "1" : "0";
    }

    /**
     * Returns true when no target will be sent or the target is acceptable; on failure it unticks
     * the checkbox, re-enables submit and shows the range dialog.
     */
    private boolean validateInputs()
    {
        String hot = feelingValues[4];
        String cold = feelingValues[3];
        // No expected temperature is sent unless the checkbox is ticked and enabled, so only then
        // is the field checked; without a reading it shows the no-data symbol.
        if (!tempCheckBox.isChecked() || !tempCheckBox.isEnabled())
        {
            return true;
        }
        double newValue = Double.valueOf(editTempField.getText().toString());
        double originalValue = Double.valueOf(currentTempField.getText().toString());

        // Passes only when the target is within 16 to 35 inclusive and points the right way: hot
        // needs a target no higher than the reading, and cold needs one no lower.
        if (!(hot.equals("1") && newValue > originalValue) && !(cold.equals("1") && newValue < originalValue) && !(16 > newValue) && !(35 < newValue))
        {
            // Example with hot ticked and reading 24.0: 23.0 passes, 24.5 fails on direction, and
            // 15.5 fails on range.
            return true;
        }

        tempCheckBox.setChecked(false);
        submitButton.setEnabled(true);
        ToolHelper.showInfoDialog(getString(R.string.temp_over_range), context);
        return false;
    }

    /**
     * Handles the upload result: any answer stops the timeout timer and closes the progress
     * dialog. Codes 200 and 202 count as success, record the device id and close this dialog; any
     * other code restores the button, active and listening so the user can try again.
     */
    private Handler createUploadHandler()
    {
        return new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                timer.cancel();
                progressDialog.dismiss();
                String message;

                if (msg.what == 200 || msg.what == 202)
                {
                    message = context.getString(R.string.UPLOAD_SUCCESS);
                    uploadedIpcsId = ipcsId;
                    dismiss();
                }
                else
                {
                    message = getString(R.string.UPLOADING_FEEDBACK_FAILED);
                    submitButton.setEnabled(true);
                    active = true;
                    UnoBeaconService.setBeaconListening(true);
                }

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Binds with auto-create; the connection callback sets the service up once it connects, while
     * listening is switched on right away.
     */
    private void bindBeaconService()
    {
        context.bindService(MainApplication.getServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
        UnoBeaconService.setBeaconListening(true);
    }

    /**
     * True when at least one feeling is ticked.
     */
    private boolean hasSelectedFeeling()
    {
        for (String value : feelingValues)
        {
            if (value.equals("1"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a form-encoded POST carrying user_id and api_token from preferences (empty when
     * absent), the feeling flags and environment values as a JSON string under feedback, and the
     * optional target under enhance. The analytics events are logged before the request starts.
     */
    private void submitFeedback()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("URL-for-Simple-AsyncTask", "https://service.example/api/v1/companies/users/feedback");
        HashMap<String, String> httpHead = new HashMap<String, String>();

        httpHead.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, String> postValues = new HashMap<String, String>();
        JSONObject feedback = new JSONObject();
        JSONObject enhance = new JSONObject();

        try
        {
            postValues.put("user_id", preferences.getString("User-ID-in-SharedPreference", ""));
            postValues.put("api_token", preferences.getString("APIT-token-in-SharedPreference", ""));
            feedback.put("ipcs_id", ipcsId);
            feedback.put("stuffy", feelingValues[0]);
            feedback.put("wind", feelingValues[1]);
            feedback.put("comfort", feelingValues[2]);
            feedback.put("cold", feelingValues[3]);
            feedback.put("hot", feelingValues[4]);
            feedback.put("outdoor_temperature", ToolHelper.getOutdoorTemperature());
            feedback.put("temperature_unit", "C");
            feedback.put("outdoor_humidity", ToolHelper.getOutdoorHumidity());
            feedback.put("indoor_temperature", ToolHelper.getIndoorTemperature());
            feedback.put("indoor_humidity", ToolHelper.getIndoorHumidity());
            feedback.put("longtitude", ToolHelper.getLongitude());
            feedback.put("latitude", ToolHelper.getLatitude());

            postValues.put("feedback", feedback.toString());

            // One analytics event per ticked feeling, so a stuffy and cold report logs two.
            if (feelingValues[0].equals("1"))
            {
                FlurryAgent.logEvent("User_Feedback_Stuffy");
            }
            if (feelingValues[1].equals("1"))
            {
                FlurryAgent.logEvent("User_Feedback_Wind");
            }
            if (feelingValues[2].equals("1"))
            {
                FlurryAgent.logEvent("User_Feedback_Comfortable");
            }
            if (feelingValues[3].equals("1"))
            {
                FlurryAgent.logEvent("User_Feedback_Cold");
            }
            if (feelingValues[4].equals("1"))
            {
                FlurryAgent.logEvent("User_Feedback_Hot");
            }

            String tempValue = editTempField.getText().toString();

            // The target is sent only when the field holds a value and the checkbox is ticked and
            // enabled; otherwise enhance is an empty JSON object.
            if (!tempValue.equals(getString(R.string.no_data_symbol)) && tempCheckBox.isChecked() &&
                    tempCheckBox.isEnabled())
            {
                enhance.put("expected_temperature", tempValue);
                FlurryAgent.logEvent("User_Feedback_Temperature " + tempValue);
            }

            postValues.put("enhance", enhance.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        data.put("Head-for-Simple-AsyncTask", httpHead);

        try
        {
            // The maps are encoded into the body here; if encoding fails, the body is left out.
            data.put("Content-for-Simple-AsyncTask", buildQuery(postValues));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        data.put("Method-for-Simple-AsyncTask", "POST");
        // The upload handler cancels the timer created below, so whichever comes first, the answer
        // or the timeout, closes the progress dialog.
        final AsyncTask task = new ApiRequestTask(context, createUploadHandler()).executeOnExecutor(ToolHelper
                .threadPool, data);
        timer = new Timer();
        // Cancel the upload if it takes longer than 30 seconds
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                task.cancel(true);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Acts only while the progress dialog still shows, so a timeout that fires
                        // after the handler closed it changes nothing.
                        if (progressDialog.isShowing())
                        {
                            Log.d("ProgressDialog", "TimeOut = true");
                            progressDialog.dismiss();
                            Toast.makeText(context, R.string.TIMEOUT, Toast.LENGTH_LONG).show();
                            active = true;
                            UnoBeaconService.setBeaconListening(true);
                            submitButton.setEnabled(true);
                        }
                    }
                });
            }
        }, 30000);
    }

    /**
     * Shows a non-cancelable progress dialog that stays up through the scan and the upload, resets
     * the list of seen names and starts the scan for the running API level. Needs unoConnection,
     * which the submit listener sets.
     */
    private void startScan()
    {
        if (unoConnection == null)
        {
            Log.w(TAG, "unoConnection is null!");
            return;
        }

        progressDialog = new ProgressDialog(new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog));
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.UPLOADING_FEEDBACK));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scanning = true;
        // A fresh list for each scan, so names seen in earlier attempts do not count.
        nearbyIpcsNames = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            unoConnection.startScan((ScanCallback) scanCallback);
        }
        else
        {
            unoConnection.startLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }

        // After 5 seconds, stop scanning and decide whether the selected IPCS was found nearby
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // If a scan callback already found the device, it called stopScan, which cleared
                // scanning, so this runnable then does nothing.
                if (scanning)
                {
                    stopScan();
                    // The comparison uses the part before the first dot on both sides: an id of
                    // "ABC.2" matches a device named "ABC" or "ABC.7".
                    if (nearbyIpcsNames.contains(ipcsId.split("\\.", -1)[0]))
                    {
                        submitFeedback();
                    }
                    else
                    {
                        showNoIpcsDialog();
                    }
                }
            }
        }, 5000);
    }

    /**
     * No matching device was heard: closes the progress dialog, restores the button, active and
     * listening, and asks whether to send anyway; confirming reopens the progress dialog and
     * uploads.
     */
    private void showNoIpcsDialog()
    {
        progressDialog.dismiss();
        submitButton.setEnabled(true);
        active = true;
        UnoBeaconService.setBeaconListening(true);
        FlurryAgent.logEvent("User_Feedback_No_IPCS");
        ToolHelper.showConfirmDialog(getString(R.string.UNO_SENSE_NOT_FOUND) + "\n" + getString(R.string
                .confirm_sending), context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                progressDialog.show();
                submitFeedback();
            }
        }, null);
    }

    /**
     * Clearing scanning marks the scan as finished for the pending five-second check and for any
     * later results.
     */
    private void stopScan()
    {
        if (unoConnection == null)
        {
            Log.w(TAG, "unoConnection is null!");
            return;
        }

        scanning = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            unoConnection.stopScan((ScanCallback) scanCallback);
        }
        else
        {
            unoConnection.stopLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
    }

    /**
     * Handler for lookups of a beacon that differs from the current one. A 200 answer while active
     * always leads to the switch prompt. Other codes or unparsable JSON turn listening back on.
     */
    private Handler createBeaconHandler()
    {
        return new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 200)
                {
                    if (!active)
                    {
                        return;
                    }
                    try
                    {
                        // Reads data, and the beacon entry inside it, with getString and parses
                        // each again as JSON.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONObject data = new JSONObject(json.getString("data"));
                        JSONObject beacon = new JSONObject(data.getString("beacon"));

                        showSwitchDialog(data.getString("ipcs_id"), beacon.getString("uuid"), beacon.getString("ma" +
                                "jor"), beacon.getString("minor"));
                        return;
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                UnoBeaconService.setBeaconListening(true);
            }
        };
    }

    /**
     * Handler for lookups when no beacon was known: a 200 answer naming the current device only
     * resumes listening, and one naming another device leads to the switch prompt.
     */
    private Handler createNearbyHandler()
    {
        return new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 200)
                {
                    if (!active)
                    {
                        return;
                    }
                    try
                    {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONObject data = new JSONObject(json.getString("data"));
                        JSONObject beacon = new JSONObject(data.getString("beacon"));

                        if (FeedbackFragment.ipcsId.equals(data.getString("ipcs_id")))
                        {
                            Log.i("Feedback", "Nearest beacon is the same IPCS.");
                            UnoBeaconService.setBeaconListening(true);
                        }
                        else
                        {
                            showSwitchDialog(data.getString("ipcs_id"), beacon.getString("uuid"), beacon.getString("ma" +
                                    "jor"), beacon.getString("minor"));
                        }

                        return;
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                UnoBeaconService.setBeaconListening(true);
            }
        };
    }

    /**
     * Builds the scan callback for the running API level. Both variants record the name prefix of
     * every named device. Once the current device's prefix is among them during a scan, they stop
     * scanning and upload.
     */
    public Object createScanCallback()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    super.onScanResult(callbackType, result);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Every named result is kept, duplicates included; the list is recreated
                        // on each startScan. Results after stopScan send nothing again.
                        if (result.getDevice().getName() != null)
                        {
                            nearbyIpcsNames.add(result.getDevice().getName().split("\\.", -1)[0]);
                        }

                        if (scanning && nearbyIpcsNames.contains(ipcsId.split("\\.", -1)[0]))
                        {
                            stopScan();
                            submitFeedback();
                        }
                    }
                }
            };
        }
        else
        {
            return new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                    if (device.getName() != null)
                    {
                        nearbyIpcsNames.add(device.getName().split("\\.", -1)[0]);
                    }

                    if (scanning && nearbyIpcsNames.contains(ipcsId.split("\\.", -1)[0]))
                    {
                        stopScan();
                        submitFeedback();
                    }
                }
            };
        }
    }

    /**
     * Handles the scanner result. An invalid address only shows a message. A valid one becomes the
     * current device id, sets the beacon to empty with zeros and updates the shown name. Listening
     * is switched off here until another step, such as onPause, turns it on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of the QR code scanner
        if (requestCode == 49375)
        {
            if (intent == null)
            {
                return;
            }

            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (!ToolHelper.isValidAddress(result.getContents()))
            {
                Toast.makeText(context, R.string.wrong_qrcode, Toast.LENGTH_LONG).show();
                return;
            }
            UnoBeaconService.setBeaconListening(false);
            ipcsId = result.getContents();
            beaconUuid = "";
            beaconMajor = 0;
            beaconMinor = 0;
            nameText.setText(ToolHelper.findDeviceName(context, ipcsId.split("\\.", -1)[0]));
        }
    }

    /**
     * Needs the static ipcsId set by newInstance; an empty id closes the dialog at once. Otherwise
     * it works out which listeners the activity provides, reads beacon arguments when present and
     * binds the beacon service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getActivity();
        preferences = context.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);

        if (ipcsId.isEmpty())
        {
            Toast.makeText(context, R.string.SELECT_UNO_SENSE, Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }

        scanCallback = createScanCallback();

        // If the activity implements BeaconUuidListener, it receives the upload result in
        // onDestroy; the second try below sets feedbackListener whenever the activity implements
        // UnoSelectListener, whichever branch ran here.
        try
        {
            beaconListener = (BeaconUuidListener) getActivity();
            feedbackListener = null;
            Log.d("Feedback", "enter from notification");
        }
        catch (ClassCastException e)
        {
            beaconListener = null;
            feedbackListener = (UnoSelectListener) getActivity();
            Log.d("Feedback", "enter from main");
        }

        try
        {
            feedbackListener = (UnoSelectListener) getActivity();
        }
        catch (ClassCastException e)
        {
            feedbackListener = null;
        }

        // Without arguments, getArguments returns null and the resulting NullPointerException is
        // caught, leaving beaconUuid null and major and minor at 0.
        try
        {
            Bundle bundle = getArguments();
            beaconUuid = bundle.getString("uuid").toLowerCase();
            beaconMajor = Integer.valueOf(bundle.getString("major"));
            beaconMinor = Integer.valueOf(bundle.getString("minor"));
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        bindBeaconService();
    }

    /**
     * Full-screen dialog using the app theme; its content comes from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new Dialog(context, R.style.FullscreenTransTheme);
    }

    /**
     * Builds the five-row list from the label and icon arrays, shows the device name and fills
     * both temperature fields from the static reading. It starts with the checkbox and target
     * controls disabled until a feeling is ticked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FlurryAgent.logEvent("User_Feedback");
        View rootView = inflater.inflate(R.layout.fragment_feedback_new, container, false);

        for (int i = 0; i < feelingLabelIds.length; i++)
        {
            feelingLabels[i] = context.getString(feelingLabelIds[i]);
        }

        nameText = (TextView) rootView.findViewById(R.id.feedbk_text_name);
        nameText.setText(ToolHelper.findDeviceName(context, ipcsId.split("\\.", -1)[0]));
        // Also passes the id to NotificationActivity as the pending name, as the switch dialog
        // does.
        NotificationActivity.setPendingName(ipcsId);
        submitButton = (Button) rootView.findViewById(R.id.feedback_btn);
        feelingList = (ListView) rootView.findViewById(R.id.feedbk_list);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> item;

        for (int i = 0; i < feelingLabels.length; i++)
        {
            item = new HashMap<String, Object>();
            item.put("image", feelingIconIds[i]);
            item.put("text", feelingLabels[i]);
            data.add(item);
        }

        feelingAdapter = new SimpleAdapter(context, data, R.layout.list_feedback, new String[]{"image", "text"}, new
                int[]{R.id.list_image_status, R.id.list_text_comment});
        feelingList.setAdapter(feelingAdapter);
        submitButton.setOnClickListener(submitClickListener);
        feelingList.setOnItemClickListener(itemClickListener);

        tempCheckBox = (CheckBox) rootView.findViewById(R.id.checkedTextView);
        // Ticking the checkbox toggles only the target controls; the checkbox itself is enabled by
        // the row clicks.
        tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                    {
                                                        updateTempFieldState(isChecked);
                                                    }
                                                }
        );

        currentTempField = (EditText) rootView.findViewById(R.id.feebk_current_temp);
        editTempField = (EditText) rootView.findViewById(R.id.feebk_edit_temp);
        // -99 means no temperature reading is available
        if (currentTemperature != -99)
        {
            currentTempField.setText(tempFormat.format(currentTemperature));
            editTempField.setText(tempFormat.format(currentTemperature));
        }
        else
        {
            currentTempField.setText(getString(R.string.no_data_symbol));
            editTempField.setText(getString(R.string.no_data_symbol));
        }
        addButton = (ImageButton) rootView.findViewById(R.id.feedbk_btn_add);
        minusButton = (ImageButton) rootView.findViewById(R.id.feedbk_btn_minus);
        // Starts disabled; ticking any feeling but comfortable enables it when a reading exists.
        updateCheckBoxState(false);


        addButton.setOnClickListener(tempStepListener);
        minusButton.setOnClickListener(tempStepListener);
        rootView.findViewById(R.id.scan_btn_qrcode).setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Runs once the fragment is destroyed, whatever the cause. The beacon listener gets the
     * uploaded id, or null if nothing was sent.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        active = false;

        if (beaconListener != null)
        {
            beaconListener.onUuid(uploadedIpcsId);
        }

        // Tell the main screen if another IPCS was chosen in this dialog
        if (feedbackListener != null && !originalIpcsId.equals(ipcsId))
        {
            feedbackListener.onUnoFound(ipcsId);
        }
    }

    /**
     * Clearing active here stops late lookup answers from opening dialogs over a removed view.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        active = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        active = false;
        // Hands ranging back to the service's own intervals, once the service has connected.
        // unbindService throws IllegalArgumentException when the connection is not bound, which
        // is caught below.
        if (beaconService != null)
        {
            beaconService.resetScanIntervals();
            beaconService.restartRanging();
        }

        try
        {
            context.unbindService(serviceConnection);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        // Records the current time with the service and leaves listening on as the dialog leaves
        // the foreground.
        UnoBeaconService.setLastUpdateTime(Calendar.getInstance().getTimeInMillis(), context);
        UnoBeaconService.setBeaconListening(true);
    }

    /**
     * active is set again on resume and on view restore, reopening the gate for lookup answers and
     * the switch prompt.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        active = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        active = true;
    }
}
