/*
 * Runs the account activation screen. The user enters an email, asks the server for a verification
 * code, then submits the email and code to activate. onClick validates each button press, then
 * requestVcode or submitActivation builds a request map and runs an ApiRequestTask on the shared
 * thread pool. A Handler made for each request reads the result as a Message, with msg.what as the
 * status and msg.obj as the text. Inputs stay disabled while a request runs, and each handler
 * re-enables them. On a 200 activation reply the handler stores the returned identifiers in the
 * installer preferences, starts beacon monitoring through a bound service, notifies the listener
 * and turns the OK button into a scan launcher.
 */
package com.renbevik.dhvac.unosense.activation;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.MainActivity;
import com.renbevik.dhvac.unosense.MainApplication;
import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.renbevik.dhvac.unosense.tools.UnoSelectListener;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthFragment extends Fragment implements View.OnClickListener {

    Context context;
    LinearLayout vcodeLayout;
    ImageView logo;
    EditText emailEdit, vcodeEdit;
    Button okButton, resendButton;
    /**
     * Set by newInstance to the hosting activity. Because it is static, every instance shares it,
     * and the activation handler calls onUnoSelected on it after a success.
     */
    static UnoSelectListener listener;

    /**
     * @return A new instance of fragment EmailAuthFragment.
     */
    public static EmailAuthFragment newInstance(Activity context) {
        // The cast requires the activity to implement UnoSelectListener; any other activity throws
        // ClassCastException here.
        listener = (UnoSelectListener) context;
        return new EmailAuthFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the toasts, preferences and service binding in the handlers, which run after
        // their request completes.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_emailauth, container, false);
        v.setBackgroundColor(Color.WHITE);
        bindViews(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        String email = emailEdit.getText().toString();
        String vcode = vcodeEdit.getText().toString();
        Toast toast;

        // Both buttons share this listener, so the clicked view's id picks the action; the email
        // and code are read before the switch for either case.
        switch (v.getId()){
            case R.id.email_btn_OK:
                //change to scan mode
                if(okButton.getText().toString().equals(getString(R.string.SCAN_UNO_SENSE))){
                    MainActivity.setScanModeEnabled(true);
                    startActivity(new Intent(context, MainActivity.class));
                } else {//submit email, verification_code and push token
                    if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                        // The code is only checked for being non-empty; its content is left to the
                        // server.
                        if(!vcode.isEmpty()){
                            submitActivation(email, vcode);
                        }else {
                            toast = Toast.makeText(context, R.string.REQ_V_CODE, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }else {
                        toast = Toast.makeText(context, R.string.VALID_EMAIL_FIRST, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;

            case R.id.email_btn_resend:
                //send request to the server to get verification code
                if (!email.isEmpty() &&
                        Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    // The first request switches the label from the request text to the resent
                    // text; later clicks find the resent label and leave it unchanged.
                    String resend = resendButton.getText().toString();
                    if (resend.equals(getString(R.string.REQ_V_CODE))) {
                        resendButton.setText(getString(R.string.RESENT_V_CODE));
                    }
                    FlurryAgent.logEvent("Forgot_VCode");
                    requestVcode(email);
                } else{
                    Toast.makeText(context, R.string.VALID_EMAIL_FIRST, Toast.LENGTH_LONG).show();
                    FlurryAgent.logEvent("Forgot_VCode_Email_Not_Valid");
                }
                break;
        }
    }

    /**
     * Binds the views and wires both buttons to onClick. The request-code label is set only when
     * the installer preferences lack the flag that the activation handler writes after a success;
     * otherwise the layout's own label stays.
     */
    private void bindViews(View v) {
        vcodeLayout = (LinearLayout) v.findViewById(R.id.layout_vcode);
        logo = (ImageView) v.findViewById(R.id.email_logo);
        emailEdit = (EditText) v.findViewById(R.id.email_edit_email);
        vcodeEdit = (EditText) v.findViewById(R.id.email_edit_vcode);
        okButton = (Button) v.findViewById(R.id.email_btn_OK);
        resendButton = (Button) v.findViewById(R.id.email_btn_resend);

        okButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        SharedPreferences preferences = context.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("Request-vcode-already-in-SharedPreference", false)) {
            resendButton.setText(getString(R.string.REQ_V_CODE));
        }
    }

    /**
     * Builds the Handler for the code request; it treats msg.what as a status and msg.obj as text
     * to report.
     */
    private Handler createVcodeHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast toast;
                // Only 202 counts as success here, and it makes the code entry row visible; any
                // other status, 200 included, takes the failure branch.
                if (msg.what == 202) {//vcode sent successfully
                    vcodeLayout.setVisibility(View.VISIBLE);
                    toast = Toast.makeText(context,
                            R.string.SENT_VERIFICATION_CODE, Toast.LENGTH_LONG);
                } else {//fail
                    // A null body is replaced by the text "null" so the error log and the toast
                    // can call toString on it.
                    if (msg.obj == null) {
                        msg.obj = "null";
                    }
                    FlurryAgent.onError("Forgot_VCode", msg.obj.toString(), "");
                    toast = Toast.makeText(context, msg.what + "\n" + msg.obj.toString(), Toast.LENGTH_LONG);
                }
                toast.show();
                // Re-enables exactly the two views that requestVcode disabled, on success and
                // failure alike.
                emailEdit.setEnabled(true);
                okButton.setEnabled(true);
            }
        };
    }

    /**
     * Sends a GET with the email as a header field, using the map keys that ApiRequestTask reads
     * for URL, headers and method. It then locks the email field and OK button until the handler
     * answers; the resend button stays usable.
     */
    private void requestVcode(String email) {
        HashMap<String, Object> task1 = new HashMap<>();
        task1.put("URL-for-Simple-AsyncTask", "https://api.service.example/api/v1/companies/users/vcode");

        HashMap<String, Object> head1 = new HashMap<>();
        head1.put("email", email);
        task1.put("Head-for-Simple-AsyncTask", head1);

        task1.put("Method-for-Simple-AsyncTask", "GET");

        ApiRequestTask requestToken = new ApiRequestTask(context, createVcodeHandler());
        requestToken.executeOnExecutor(ToolHelper.threadPool, task1);
        emailEdit.setEnabled(false);
        okButton.setEnabled(false);
    }

    /**
     * POSTs the email, the code and the device serial (sent as pushtoken) as a JSON body, then
     * disables all four inputs until the activation handler answers.
     */
    private void submitActivation(String email, String vcode) {
        HashMap<String, Object> task = new HashMap<>();
        task.put("URL-for-Simple-AsyncTask", "https://api.service.example/api/v1/companies/users");

        HashMap<String, Object> head = new HashMap<>();
        head.put("Content-Type", "application/json; charset=utf-8");

        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("code", vcode);
            json.put("pushtoken", Build.SERIAL);
        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever fields were added before it.
            e.printStackTrace();
        }

        task.put("Head-for-Simple-AsyncTask", head);
        task.put("Content-for-Simple-AsyncTask", json.toString());
        task.put("Method-for-Simple-AsyncTask", "POST");

        ApiRequestTask requestToken = new ApiRequestTask(context, createActivationHandler());
        requestToken.executeOnExecutor(ToolHelper.threadPool, task);
        emailEdit.setEnabled(false);
        vcodeEdit.setEnabled(false);
        resendButton.setEnabled(false);
        okButton.setEnabled(false);
    }

    /**
     * Builds the Handler for the activation reply. On status 200 it saves the entered email and
     * code and sets the code-requested flag. It then parses the reply's data object and stores the
     * user, company, token, role and beacon UUID before binding the beacon service.
     */
    private Handler createActivationHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast toast;
                if (msg.what == 200) {
                    final SharedPreferences prefer = context.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefer.edit();
                    // Email, code and flag are saved before any parsing, so they persist even when
                    // the reply JSON is malformed.
                    editor.putString("Verification-code-in-SharedPreference",
                                            vcodeEdit.getText().toString()).apply();
                    editor.putString("Login-email-in-SharedPreference",
                                            emailEdit.getText().toString()).apply();
                    editor.putBoolean("Request-vcode-already-in-SharedPreference",
                                            true).apply();
                    JSONObject json;
                    try {
                        JSONObject jsonParent = new JSONObject(msg.obj.toString());
                        // The data field is read as a string and parsed again. A missing key
                        // throws and skips the remaining stores and the service binding.
                        json = new JSONObject(jsonParent.getString("data"));
                        editor.putString("User-ID-in-SharedPreference", json.getString("user_id")).apply();
                        editor.putString("Company-ID-in-SharedPreference", json.getString("company_id")).apply();
                        editor.putString("APIT-token-in-SharedPreference", json.getString("api_token")).apply();
                        editor.putString("Role-in-SharedPreference", json.getString("role")).apply();
                        editor.putString("Beacon_UUID-in-SharedPreference", json.getString("uuid")).apply();
                        // One-shot bind: BIND_AUTO_CREATE creates the service if needed, and on
                        // connection monitoring starts and the connection unbinds itself. apply
                        // updates the in-memory preferences at once, so the read below sees the
                        // UUID stored above.
                        context.bindService(MainApplication.getServiceIntent(), new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                // The cast expects the local binder of UnoBeaconService running in
                                // the same process.
                                UnoBeaconService.LocalBinder binder = (UnoBeaconService.LocalBinder) service;
                                UnoBeaconService service1 = binder.getService();
                                String uuid = prefer.getString("Beacon_UUID-in-SharedPreference", "");
                                service1.startMonitoring(uuid);
                                context.unbindService(this);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {

                            }
                        }, Context.BIND_AUTO_CREATE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This runs even when parsing failed, because only the stores and the bind sit
                    // inside the try.
                    FlurryAgent.setUserId(emailEdit.getText().toString());
                    FlurryAgent.logEvent("Activation_Success");
                    listener.onUnoSelected("true");

                    toast = Toast.makeText(context,
                            R.string.ACTIVATE, Toast.LENGTH_LONG);
                    toast.show();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Switches the screen to its verified state; the new OK label sends the next
                    // click into the scan branch of onClick.
                    logo.setImageResource(R.drawable.pic_email_verified);
                    okButton.setText(R.string.SCAN_UNO_SENSE);
                    okButton.setEnabled(true);
                    emailEdit.setEnabled(false);
                    vcodeEdit.setEnabled(false);
                    resendButton.setVisibility(View.INVISIBLE);
                } else {
                    // msg.obj + "" yields "null" for a missing body without calling toString on
                    // it.
                    FlurryAgent.onError("Activation_Error", msg.obj + "", "");
                    ToolHelper.showMessageDialog(context.getString(R.string.ACTIVATION_ERROR), context);
                    if (msg.obj != null) {
                        toast = Toast.makeText(context, msg.what + "\n" + msg.obj.toString(), Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context, msg.what + "", Toast.LENGTH_LONG);
                    }
                    toast.show();
                    // All four inputs return so the user can correct the email or code and retry.
                    emailEdit.setEnabled(true);
                    vcodeEdit.setEnabled(true);
                    resendButton.setEnabled(true);
                    okButton.setEnabled(true);
                }
            }
        };
    }
}
