/*
 * Shows the legal text as a read-only, full-screen dialog. onCreateDialog supplies the themed
 * dialog and logs a read event, and onCreateView fills the info layout, hiding its agreement
 * controls and showing a close button instead. Tapping the version text toggles a version label on
 * and off.
 */
package com.renbevik.dhvac.unosense;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class InfoFragment extends DialogFragment {

    /**
     * Set in onCreateView; versionClickListener reads it, so the listener works only once the view
     * exists.
     */
    TextView versionText;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        FlurryAgent.logEvent("LegalPage_Read");
        return new Dialog(getActivity(), R.style.FullscreenTheme);
    }
    /**
     * Works from the current text: empty shows the app name with a fixed label, and anything else
     * clears it, so taps alternate between the two.
     */
    private View.OnClickListener versionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(versionText.getText().toString().isEmpty())
                versionText.setText(InfoFragment.this.getString(R.string.app_name) + " 1.8.1");
            else
                versionText.setText("");
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.info_btn_close);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Hiding the agree controls leaves the page informational, so the close button is the only
        // way out.
        rootView.findViewById(R.id.info_check_agree).setVisibility(View.GONE);
        rootView.findViewById(R.id.info_btn_agree).setVisibility(View.GONE);

        TextView titleText = (TextView) rootView.findViewById(R.id.info_text_title);
        titleText.setText(getString(R.string.legal_page));

        WebView contentView = (WebView) rootView.findViewById(R.id.info_view_content);
        // Wraps the legal string in a paragraph with 120% line height and grey text, then loads it
        // as HTML with no base URL.
        contentView.loadDataWithBaseURL(null, "<p style=\"line-height: 120%; color: #777777\">" + getString(R.string.legal_content) + "</p>", "text/html", "UTF-8", null);
        // Transparent so the dialog's themed background shows behind the text.
        contentView.setBackgroundColor(Color.TRANSPARENT);

        versionText = (TextView) rootView.findViewById(R.id.text_version);
        versionText.setOnClickListener(versionClickListener);

        return rootView;
    }
}
