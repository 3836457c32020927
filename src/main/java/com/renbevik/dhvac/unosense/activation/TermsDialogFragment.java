/*
 * Shows the terms and conditions full screen, with a checkbox that enables or disables the agree
 * button. Agreeing replaces the content area with the email activation screen and closes the
 * dialog. The checkbox listener and the click listener both use agreeButton, which onCreateView
 * assigns.
 */
package com.renbevik.dhvac.unosense.activation;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.R;

public class TermsDialogFragment extends DialogFragment {

    /**
     * Taken in onCreate and used both for the dialog's theme and as the activity passed to
     * EmailAuthFragment.newInstance, which casts it to UnoSelectListener.
     */
    private Activity activity;
    private Button agreeButton;

    /**
     * @return A new instance of fragment TermsDialogFragment.
     */
    public static TermsDialogFragment newInstance() {
        return new TermsDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(activity, R.style.FullscreenTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        agreeButton = (Button) view.findViewById(R.id.info_btn_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any existing fragment under the same tag is removed first, so only the new one
                // holds the tag.
                Fragment emailFragment = fm.findFragmentByTag("EMAIL_SETTING");
                if (emailFragment != null) {
                    ft.remove(emailFragment);
                }
                // The transaction goes on the back stack, so Back undoes the replacement.
                ft.addToBackStack("EMAIL_SETTING");
                ft.replace(android.R.id.content, EmailAuthFragment.newInstance(activity), "EMAIL_SETTING");
                ft.commit();
                dismiss();
            }
        });
        CheckBox agreeCheckBox = (CheckBox) view.findViewById(R.id.info_check_agree);
        agreeCheckBox.setOnCheckedChangeListener(checkListener);

        TextView titleText = (TextView) view.findViewById(R.id.info_text_title);
        titleText.setText(R.string.TERMS_N_CONDITIONS);

        WebView contentView = (WebView) view.findViewById(R.id.info_view_content);
        String content = "<p style=\"line-height: 120%; color: #777777\">"
                + getString(R.string.terms_content) + "</p>";
        // The terms text is wrapped in a paragraph with grey text and 120% line height, then
        // loaded with null base and history URLs.
        contentView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        contentView.getSettings().setTextZoom(90);
        // A fully transparent background lets the dialog's theme show behind the text.
        contentView.setBackgroundColor(0x00000000);
        return view;
    }

    /**
     * Mirrors the checkbox onto the agree button. It fires only on changes, so the button's
     * starting state comes from the layout.
     */
    CompoundButton.OnCheckedChangeListener checkListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                agreeButton.setEnabled(true);
            } else {
                agreeButton.setEnabled(false);
            }
        }
    };
}
