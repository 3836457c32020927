/*
 * Shows a full-screen dialog offering two ways to pick a device: a button opens ListSacnnedUno for
 * a result, and another starts a QR scan through ToolHelper. A picked alias is passed to the host
 * through UnoSelectListener, and the dialog then dismisses itself. onAttach casts the host to
 * UnoSelectListener, so a host that doesn't implement it fails there with ClassCastException. The
 * back key finishes the host activity instead of closing only the dialog. showNoUnoMessage works
 * only after onCreateView has set the text and wave views.
 */
package com.renbevik.dhvac.unosense.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.setting.ListSacnnedUno;
import com.flurry.android.FlurryAgent;

public class ScanDialogFragment extends DialogFragment {

	private UnoSelectListener listener;
	private SiriWaveView waveView;
	private TextView scanText;
	private Activity activity;

	public static ScanDialogFragment newInstance() {
		return new ScanDialogFragment();
	}

	public void showNoUnoMessage() {
		scanText.setText(R.string.NO_UNO_SENSE_NOTES);
		waveView.stopAnimation();
	}

	@Override
	public void onActivityResult(int callerId, int returnCode, Intent intent) {
		// The request code alone selects this branch, and returnCode is not checked. A null intent
		// means no result data came back.
		if (callerId == ListSacnnedUno.classModifiers) {
			// User cancels.
			if (intent == null) {
				return;
			}
			
			String aliasId = intent.getStringExtra("key_uno_name");
			// aliasId is null if the extra is absent, and it is passed on as is.
			listener.onUnoSelected(aliasId);
			
			dismiss();
		} else {
			super.onActivityResult(callerId, returnCode, intent);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (UnoSelectListener) activity;
		this.activity = activity;
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		listener = (UnoSelectListener) ctx;
		this.activity = (Activity) ctx;
	}

	@Override
	public Dialog onCreateDialog(Bundle icicle) {
		FlurryAgent.logEvent("Enter_Scan_UNO_View");
		// The view from onCreateView becomes this dialog's content.
		return new Dialog(getActivity(), R.style.FullscreenTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_scan, container, false);
		final ImageButton button = (ImageButton) v.findViewById(R.id.scan_btn_choose);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("Enter_IPCS_List");
				Intent myIntent = new Intent(getActivity(), ListSacnnedUno.class);
				startActivityForResult(myIntent, ListSacnnedUno.classModifiers);
			}
		});
		
		View callQrBtn = v.findViewById(R.id.scan_btn_qrcode);
		callQrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				ToolHelper.createQrScanIntent(getActivity()).initiateScan();
			}
		});

		// getDialog() is already set here, because DialogFragment builds the dialog before it
		// creates the view.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// finish Activity
					activity.finish();
					// Returning true consumes the key, so the dialog doesn't also run its own back
					// handling.
					return true;
				} else {
					return false;
				}
			}//end onKey
		});

		// These fields are read later by showNoUnoMessage.
		scanText = (TextView) v.findViewById(R.id.scan_text);
		waveView = (SiriWaveView) v.findViewById(R.id.wave_view);

		return v;
	}


}
