/*
 * Screen for registering a tracking device. It validates the typed name and device id and sends a
 * create request through ApiClient while a progress dialog is shown. It then reports the server's
 * answer in a message dialog and closes itself after a success. Two buttons also hand a fixed
 * command text to the phone's SMS app, addressed to the number in the phone field, and copy the
 * text to the clipboard when no app can take it. Results are acted on only while the activity is
 * resumed.
 */
package ru.oblerex.asteriumapp.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.api2.ActivityCallback;
import ru.oblerex.asteriumapp.api2.ApiCallback;
import ru.oblerex.asteriumapp.api2.ApiClient;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Set in onResume and cleared in onPause; the API callback checks it so that dialogs are not
     * shown on a paused activity.
     */
    private boolean resumed = false;
    /**
     * Non-null exactly while the progress dialog is showing; showProgress relies on this to avoid
     * stacking dialogs or dismissing one twice.
     */
    private AlertDialog progressDialog;

    private TextView errorLabel;

    private void showError(String message)
    {
        errorLabel.setText(message);
        errorLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Empty text is ignored. The recipient number is read from the phone field at send time, so an
     * empty field yields an intent with no number.
     */
    private void sendSms(String text)
    {
        if (text.length() >= 1)
        {
            EditText tePhone = (EditText)findViewById(R.id.tePhone);
            String phone = tePhone.getText().toString().trim();

            Intent smsIntent;

            // On KitKat and later, a plain-text send is targeted at the default SMS app when one
            // is set. Older versions open an sms: URI with the text as sms_body.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                smsIntent = new Intent(Intent.ACTION_SEND);
                smsIntent.setType("text/plain");
                smsIntent.putExtra(Intent.EXTRA_TEXT, text);
                smsIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phone);
                smsIntent.putExtra("address", phone);

                String defaultAppPackageName = Telephony.Sms.getDefaultSmsPackage(this);

                if (defaultAppPackageName != null)
                    smsIntent.setPackage(defaultAppPackageName);
            }
            else
            {
                smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + phone));
                smsIntent.putExtra("sms_body", text);
                smsIntent.putExtra("address", phone);
                smsIntent.putExtra("exit_on_sent", true);
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // If no activity handles the intent, startActivity throws and the user gets the text
            // on the clipboard instead.
            try
            {
                startActivity(smsIntent);
            }
            catch (Exception ignore)
            {
                Utils.copyText(this, text);
                Toast.makeText(AddDeviceActivity.this, R.string.abc_sms_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Idempotent: showing twice, or hiding with nothing shown, does nothing.
     */
    private void showProgress(boolean show)
    {
        if (show && (progressDialog == null))
        {
            progressDialog = CoreUtils.buildProgressDialog(this, getString(R.string.abc_adding_device_in_progress), null, true, true);
            progressDialog.show();
        }
        else
        if (!show && (progressDialog != null))
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void onClickAdd(View v) throws JSONException
    {
        EditText teName = (EditText)findViewById(R.id.teName);
        String name = teName.getText().toString().trim();

        EditText teDeviceId = (EditText)findViewById(R.id.teDeviceId);
        String deviceId = teDeviceId.getText().toString().trim();

        EditText tePhone = (EditText)findViewById(R.id.tePhone);
        final String phone = tePhone.getText().toString().trim();

        // Input is trimmed before the checks. The name must be non-empty and the id at least 10
        // characters long, so "12345" is rejected with an error label and no request is sent.
        if (name.length() < 1) {
            // сообщить о ошибке
            showError(getString(R.string.abc_enter_device_name));
            return;
        }

        if (deviceId.length() < 10) {
            // сообщить о ошибке
            showError(getString(R.string.abc_err_please_enter_correct_id));
            return;
        }

        showProgress(true);

        // An empty phone field is sent as null, and the type string is fixed.
        ApiClient.getInstance().createObject(deviceId, "G36", (phone.length() < 1) ? null : phone, name, new ActivityCallback(this, new ApiCallback() {
            @Override
            public void onResult(boolean error, JSONObject result) throws JSONException
            {
                if (resumed)
                {
                    showProgress(false);
                    // A null result or a non-zero "result" field counts as a failure. The "code"
                    // field picks the message; for example, code 9002 gives the already-registered
                    // text. A missing code becomes -1 and gets the generic failure message.
                    if ((result == null) || (0 != result.getLong("result")))
                    {
                        // не удалось добавить устройство - подсказываем пользователю, что делать дальше
                        // Получим код ошибки
                        int code = ((result != null) && result.has("code")) ? result.getInt("code") : -1;

                        String msg;

                        switch (code)
                        {
                            case 8005: msg = getString(R.string.abc_err_device_id_not_found_simple); break;
                            case 9002: msg = getString(R.string.abc_err_device_already_registered); break;
                            default: msg = getString(R.string.abc_err_fail_to_add_device); break;
                        }

                        Utils.showMessageDialog(AddDeviceActivity.this, getString(R.string.abc_error), msg);
                    }
                    else {
                        // Объект добавлен

                        Core.getInstance().requestObjectList();

                        // On success, Core is asked to request the object list again before this
                        // confirmation, whose button closes the activity.
                        Utils.showMessageDialog(AddDeviceActivity.this, getString(R.string.abc_device_adding), getString(R.string.abc_device_added),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AddDeviceActivity.this.finish();
                                    }
                                });
                    }
                }
            }
        }));
    }

    /**
     * Both SMS buttons send fixed command texts that differ only in their second comma-separated
     * field.
     */
    public void onClickSms1(View v)
    {
        sendSms("pw,123456,ip,gw.tracking-server.example,30104#");
    }

    public void onClickSms2(View v)
    {
        sendSms("pw,523681,ip,gw.tracking-server.example,30104#");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        errorLabel = (TextView)findViewById(R.id.lbError);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

}
