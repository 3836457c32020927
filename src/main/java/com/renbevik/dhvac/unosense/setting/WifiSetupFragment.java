/*
 * Shows the chosen Wi-Fi network's name and collects an account and password, then sends the
 * configuration over BLE and follows the device's replies until the setting is applied and tested.
 * newInstance stores the client, commander and config in static fields that bindViews, the
 * listeners and the handler all read, so it must be called before the fragment's view is created.
 * A confirm click opens a modal progress dialog and starts a 60-second timeout timer. The Handler
 * installed in onResume then moves the sequence forward or stops it, restoring the confirm button
 * on failure and removing the setup fragments on success.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.velvotor.delta.unolib.application.BleClient;
import com.velvotor.delta.unolib.application.UnoBleCommander;
import com.velvotor.delta.unolib.data.WifiConfig;
import com.velvotor.delta.unolib.type.WifiAuthType;

import java.util.List;
import java.util.Timer;

//Wifi設定頁面
public class WifiSetupFragment extends Fragment {
	private static final String TAG = WifiSetupFragment.class.getSimpleName();

	/**
	 * Static, so every instance shares the values last passed to newInstance, and a later call
	 * replaces them for any instance still on screen.
	 */
	private static BleClient appManager;
	private static UnoBleCommander wifiController;
	static WifiConfig wifiInfo;

	private TextView ssidText;
	private EditText accountEdit;
	private EditText passwordEdit;
	private LinearLayout accountLayout;
	private LinearLayout passwordLayout;
	private Switch passwordSwitch;
	private Button confirmButton;

	private ProgressDialog progressDialog;
	private Timer timeoutTimer;

	/**
	 * Stores the collaborators in the static fields and returns a fragment with no arguments; the
	 * instance reads everything from the statics.
	 */
	public static WifiSetupFragment newInstance(BleClient appManager,UnoBleCommander wifiController, WifiConfig getWifiData) {
		WifiSetupFragment.appManager = appManager;
		WifiSetupFragment.wifiController = wifiController;
		WifiSetupFragment.wifiInfo = getWifiData;
		return new WifiSetupFragment();
	}


	//輸入帳號密碼欄位
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button is enabled when the account row is hidden or the account field has text.
			// For an EAP network with an empty account it stays disabled. Only accountEdit carries
			// this watcher, so editing the password never changes the button.
			boolean valid = WifiSetupFragment.this.accountLayout.getVisibility() != View.VISIBLE || !WifiSetupFragment.this.accountEdit.getText().toString().isEmpty();
			WifiSetupFragment.this.confirmButton.setEnabled(valid);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	//確認鍵事件
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String userName = WifiSetupFragment.this.accountEdit.getText().toString();
			String userPassword = passwordEdit.getText().toString();
			// Empty fields are sent as the literal "none", and bindViews turns "none" back into an
			// empty field, so the marker round-trips.
			String account = userName.isEmpty() ? "none" : userName;
			String password = userPassword.isEmpty() ? "none" : userPassword;
			wifiInfo.setAccount(account);
			wifiInfo.setPassword(password);

			//開始傳送,跳dialog遮蔽
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.SETTING_WIFI), true, false);
			// The dialog is indeterminate and not cancelable. This listener restores the confirm
			// button whenever the dialog closes, including when the timeout task dismisses it.
			progressDialog.setOnDismissListener(dismissListener);
			//Keeps the device awake and prevents it from sleeping
			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// If the dialog is still showing after 60000 ms (60 s), the task dismisses it, shows a
			// toast and calls handleTimeout on the service. The handler cancels this timer
			// whenever it closes a showing dialog.
			timeoutTimer = new Timer();
			timeoutTimer.schedule(ToolHelper.createBleTimeoutTask(getActivity(), appManager.getService(), progressDialog), 60000);

			// Disabled before the send so a second tap cannot start another transfer while this
			// one is in progress.
			confirmButton.setEnabled(false);
			confirmButton.setText(R.string.SETTING_WIFI);
			//傳送失敗,顯示Warming
			if (!wifiController.sendWifiInfo(wifiInfo)) {
				// A false return means the send did not start, so the dialog and timer are closed
				// at once. Dismissing here also fires dismissListener, which does the same button
				// reset as the lines below.
				progressDialog.dismiss();
				timeoutTimer.cancel();
				Toast.makeText(getActivity(), R.string.UNABLE_SET_WIFI, Toast.LENGTH_LONG).show();
				confirmButton.setEnabled(true);
				confirmButton.setText(R.string.CONFIRM);
				Log.e("AndroidAutoTest", "SET_WIFI_INFO - 01");
			}
		}
	};

	//dialog隱藏事件
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Unhooks itself after one run. The handler also clears it before dismissing, so that
			// the handler can set the button state itself.
			confirmButton.setEnabled(true);
			confirmButton.setText(R.string.CONFIRM);
			progressDialog.setOnDismissListener(null);
		}
	};

	//點選明碼事件
	private CompoundButton.OnCheckedChangeListener passwordToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked masks the text; unchecked removes the transformation and shows the password
			// as plain text.
			passwordEdit.setTransformationMethod(isChecked ? new PasswordTransformationMethod() : null);
		}
	};


	//創建處理設定結果的Handler
	private Handler createHandler() {

		// Created in onResume on the main thread, so messages are handled on the main thread,
		// where the views and dialog can be touched. In the first two branches a true result
		// issues the next command and returns, leaving the dialog up for the following message.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// msg.obj is cast to Boolean in all three handled branches, so each of these codes
				// must carry a Boolean.
				switch (msg.what) {
					case 200005:
						if ((Boolean) msg.obj) {
							progressDialog.setMessage(getString(R.string.TEST_WIFI_CONNECTION));
							Log.i("AndroidAutoTest", "APPLY_WIFI - 00");
							//如果開始測試wifi連線沒成功直接返回值false
							if (wifiController.testWifiConnection()) {
								return;
							}
							msg.obj = false;
						}

						// Reached when the reported result is false or testWifiConnection could
						// not start.
						ToolHelper.showInfoDialog(getString(R.string.UNABLE_APPLY_WIFI), getActivity());
						confirmButton.setEnabled(true);
						confirmButton.setText(R.string.CONFIRM);
						Log.e("AndroidAutoTest", "APPLY_WIFI - 01");

						// The listener is removed before dismissing so dismissListener does not
						// run; the button was already reset just above.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.setOnDismissListener(null);
							progressDialog.dismiss();
							timeoutTimer.cancel();
						}
						break;
					case 200004:
						if ((Boolean) msg.obj) {
							progressDialog.setMessage(getString(R.string.APPLY_WIFI_SETTING));
							Log.i("AndroidAutoTest", "SET_WIFI_INFO - 00");
							//如果開始套用wifi設定失敗
							if (wifiController.applyWifi()) {
								return;
							}
							msg.obj = false;
						}

						// Reached when the reported result is false or applyWifi could not start;
						// this failure is shown as an alert rather than a toast.
						ToolHelper.showInfoDialog(getString(R.string.UNABLE_SET_WIFI), getActivity());
						confirmButton.setEnabled(true);
						confirmButton.setText(R.string.CONFIRM);
						Log.e("AndroidAutoTest", "SET_WIFI_INFO - 01");

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.setOnDismissListener(null);
							progressDialog.dismiss();
							timeoutTimer.cancel();
						}
						break;

					case 200006:
						// Closed first because this branch ends the sequence whatever the result.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.setOnDismissListener(null);
							progressDialog.dismiss();
							timeoutTimer.cancel();
						}

						if ((Boolean) msg.obj) {
							//如果測試wifi連線成功
							Toast.makeText(getActivity(), getString(R.string.WIFI_SETTING_CHANGED), Toast.LENGTH_LONG).show();

							//wifi設定完成,關閉Fragment
							FragmentTransaction ft = getFragmentManager().beginTransaction();

							// Removes every visible attached fragment plus this one in a single
							// transaction. It then clears the whole attachedFragments list,
							// including entries that were not visible.
							List<Fragment> fragment = ToolHelper.getVisibleFragments();
							int i = 0;
							for (Fragment f : fragment) {
								Log.w(TAG, "Fragment number: " + i);
								ft.remove(f);
								i++;
							}
							ft.remove(WifiSetupFragment.this);
							SetupUnoActivity.attachedFragments.clear();
							ft.commit();

							Log.i("AndroidAutoTest", "TEST_WIFI - 00");
						} else {
							//如果測試wifi連線失敗
							Toast.makeText(getActivity(), R.string.UNABLE_2_TEST_WIFI_CONN, Toast.LENGTH_LONG).show();
							// The dialog was already closed above, so only the button needs
							// resetting here.
							confirmButton.setEnabled(true);
							confirmButton.setText(R.string.CONFIRM);
							Log.e("AndroidAutoTest", "TEST_WIFI - 01");
						}
						break;

					default:
						break;
				}
			}
		};
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetup, container, false);
		view.setBackgroundColor(Color.WHITE);
		bindViews(view);
		return view;
	}


	/**
	 * Fills the fields from wifiInfo before the watcher is attached, so these setText calls do not
	 * run the watcher. Until the first edit, the button keeps its enabled state from the layout.
	 */
	private void bindViews(View view) {
		ssidText = (TextView) view.findViewById(R.id.text_wifi_name);
		accountEdit = (EditText) view.findViewById(R.id.wifi_edit_account);
		passwordEdit = (EditText) view.findViewById(R.id.wifi_edit_passwd);

		ssidText.setText(wifiInfo.getSsid());
		accountEdit.setText(wifiInfo.getAccount());
		passwordEdit.setText(wifiInfo.getPassword());
		// wifiInfo must hold a non-null account and password; a stored "none" is shown as an empty
		// field.
		if (wifiInfo.getAccount().equals("none")) {
			accountEdit.setText("");
		}
		if (wifiInfo.getPassword().equals("none")) {
			passwordEdit.setText("");
		}
		accountLayout = (LinearLayout) view.findViewById(R.id.layout_account);
		passwordLayout = (LinearLayout) view.findViewById(R.id.layout_password);
		confirmButton = (Button) view.findViewById(R.id.wifi_btn_OK);
		confirmButton.setOnClickListener(confirmClickListener);
		accountEdit.addTextChangedListener(textWatcher);
		passwordSwitch = (Switch) view.findViewById(R.id.wifi_pw_switch);
		passwordSwitch.setOnCheckedChangeListener(passwordToggleListener);

		// setOnClickListener makes the view clickable even with a null listener, so touches on
		// empty areas are consumed here rather than reaching views beneath this fragment.
		view.findViewById(R.id.layout).setOnClickListener(null);
		// Runs last because it needs both layouts and the confirm listener, all bound above.
		applyAuthMode();
	}


	@Override
	public void onResume() {
		super.onResume();
		// A new handler is installed on every resume, replacing whatever handler the client held,
		// so BLE results reach this fragment's views.
		appManager.setHandler(createHandler());
	}

	//依加密方式設定帳號密碼輸入狀態 none隱藏帳號密碼並直接送出, WPA EAP/WPA2 EAP顯示帳號輸入
	private void applyAuthMode() {
		int authMode = wifiInfo.getAuthMode();

		// WIFI_AUTH_NONE
		if (authMode == WifiAuthType.WIFI_AUTH_NONE.getValue()) {
			// Don't need user input
			accountLayout.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.GONE);
			// performClick runs confirmClickListener synchronously during onCreateView. It sends
			// whatever the two fields hold, with empty fields becoming "none".
			confirmButton.performClick();
			return;
		}

		// WIFI_AUTH_WPA_EAP and WIFI_AUTH_WPA2_EAP
		if (authMode == WifiAuthType.WIFI_AUTH_WPA_EAP.getValue()
				|| authMode == WifiAuthType.WIFI_AUTH_WPA2_EAP.getValue()) {
			// passwordLayout is only changed in the no-auth case, so for these modes it keeps its
			// visibility from the layout.
			accountLayout.setVisibility(View.VISIBLE);
		} else {
			// Don't need user input for account when wifi auth mode is other
			// types
			accountLayout.setVisibility(View.GONE);
		}
	}
}
