/*
 * Lets the user send configuration SMS texts to the number in tePhone, which is prefilled from the
 * "simNumber" intent extra. Buttons call onBackToSe, which picks a preset by the view's tag, or
 * onSendSms, which uses the text shown in lbSmsContent. Both go through sendSms, which opens the
 * SMS app and falls back to copying the text to the clipboard.
 */
package ru.oblerex.asteriumapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class SmsConfigActivity extends AppCompatActivity {

    /**
     * Indexed by the numeric tag of the button that calls onBackToSe. The five entries allow tags
     * "0" to "4".
     */
    final String[] smsMessages = {
            "pw,123456,ip,203.0.113.1,8001# pw,523681,ip,203.0.113.1,8001#",
            "pw,123456,ip,203.0.113.2,8001# pw,523681,ip,203.0.113.2,8001#",
            "pw,123456,ip,203.0.113.3,8001# pw,523681,ip,203.0.113.3,8001#",
            "pw,123456,ip,203.0.113.4,8001# pw,523681,ip,203.0.113.4,8001#",
            "pw,123456,ip,203.0.113.5,8001# pw,523681,ip,203.0.113.5,8001#",
    };

    private void sendSms(String smsBody){
        // An empty body opens nothing, so an empty lbSmsContent label makes onSendSms do nothing.
        if(smsBody.length() < 1)
            return;

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.setData(Uri.parse("sms:" + ((EditText)findViewById(R.id.tePhone)).getText().toString().trim()));
        sendIntent.putExtra("sms_body", smsBody);
        sendIntent.putExtra("exit_on_sent", true);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            // no SMS app available: copy the text to the clipboard instead
            Utils.copyText(this, smsBody);
            Toast.makeText(this, R.string.abc_sms_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    public void onBackToSe(View view){
        // The tag must be a String holding a decimal integer. A non-numeric tag throws
        // NumberFormatException, and a value outside 0..4 throws ArrayIndexOutOfBoundsException.
        int idx = Integer.parseInt((String)view.getTag());

        sendSms(smsMessages[idx]);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_config);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        String phone = getIntent().getStringExtra("simNumber");
        if(phone != null){
            ((EditText)findViewById(R.id.tePhone)).setText(phone);
        }
    }

    public void onSendSms(View view){
        sendSms(((TextView) findViewById(R.id.lbSmsContent)).getText().toString());
    }
}
