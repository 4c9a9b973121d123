/*
 * Wizard step that shows the chosen model, its IMEI and the model's SMS text, and lets the user
 * send either of two SMS texts shown on the screen. The views are refreshed from
 * AddTrackerActivity on resume and whenever the page becomes visible. Each button takes its
 * label's trimmed text and passes it to sendSms, which opens a messaging screen with that body; if
 * starting it throws, the text is copied to the clipboard and a toast is shown instead.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class SettingsStepFragment extends Fragment {
    public static SettingsStepFragment newInstance() {
        SettingsStepFragment fragment = new SettingsStepFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    private void sendSms(String smsContent) {
        // Text that is empty after trimming sends nothing and copies nothing.
        if(smsContent.length() < 1)
            return;

        Intent intentSms = new Intent(android.content.Intent.ACTION_VIEW);
        intentSms.setType("vnd.android-dir/mms-sms");
        intentSms.setData(Uri.parse("sms:"));
        intentSms.putExtra("sms_body", smsContent);
        intentSms.putExtra("exit_on_sent", true);
        intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intentSms);

        } catch (Exception ex) {
            Utils.copyText(getContext(), smsContent);
            Toast.makeText(getContext(), R.string.abc_sms_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_addwizard_settings_step, container, false);

        v.findViewById(R.id.btnSendSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String smsContent = ((TextView) getView().findViewById(R.id.lbSmsContent)).getText()
                        .toString().trim();

                sendSms(smsContent);
            }
        });

        v.findViewById(R.id.btnSendSmsAlt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String smsContent = ((TextView) getView().findViewById(R.id.lbSmsContentAlt)).getText()
                        .toString().trim();

                sendSms(smsContent);
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // Runs before super.onResume; it needs getView, which exists by this point.
        updateViews();

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Visibility changes also refresh the views, so values chosen on other steps appear
        // without a resume.
        if(isVisibleToUser)
            updateViews();

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * A null model leaves the model name unchanged and clears the SMS text. The IMEI is shown as
     * it is, the image is only replaced when the activity has one, and the alternative SMS label
     * is not set here.
     */
    private void updateViews() {
        AddTrackerActivity activity = (AddTrackerActivity)getActivity();
        TrackerModel model = activity.model;
        if(model != null)
            ((TextView)getView().findViewById(R.id.lbModel)).setText(model.name);

        String imei = activity.imei;
        ((TextView)getView().findViewById(R.id.lbImei)).setText(imei);
        ((TextView)getView().findViewById(R.id.lbSmsContent)).setText(model != null ? model.smsText : null);

        Bitmap img = AddTrackerActivity.modelImage;
        if(null != img)
            ((ImageView)getView().findViewById(R.id.imgModel)).setImageBitmap(img);
    }
}
