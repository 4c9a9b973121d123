/*
 * Registers a user by email, device id and phone. onClickRegister validates the fields, shows a
 * progress dialog and calls ApiClient.register. Its callback shows a thank-you dialog that closes
 * the screen, or an error dialog picked from the reply's code. The resumed flag, kept by onPause
 * and onResume, gates that callback, and a reply received while paused is parked in pausedCallback
 * and pausedResponse and replayed from onResume. onClickSetup is a separate path that hands the
 * typed phone number to SmsConfigActivity.
 */
package ru.oblerex.asteriumapp.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.SmsConfigActivity;
import ru.oblerex.asteriumapp.api2.ActivityCallback;
import ru.oblerex.asteriumapp.api2.ApiCallback;
import ru.oblerex.asteriumapp.api2.ApiClient;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/*
 * Окно регистрации пользователя
 */
public class RegistrationActivity extends AppCompatActivity
{
    /**
     * Set only between onResume and onPause; a registration reply arriving while paused is kept
     * and handled, progress dialog included, at the next resume.
     */
    private boolean resumed = false;
    /**
     * Callback held back while paused; onResume replays it once and then sets it back to null.
     */
    private ApiCallback pausedCallback;
    /**
     * Reply stored with pausedCallback; on replay, success is passed as whether this is non-null.
     */
    private JSONObject pausedResponse;
    private TextView errorLabel;
    /**
     * The current progress dialog or null; showProgress uses it so that at most one dialog is
     * shown.
     */
    private AlertDialog progressDialog;

    private void showError(String s)
    {
        errorLabel.setText(s);
        errorLabel.setVisibility(View.VISIBLE);
    }

    private void hideError()
    {
        errorLabel.setVisibility(View.GONE);
    }

    private void showProgress(boolean show)
    {
        // Repeated show or hide calls are no-ops, because the null check guards both branches.
        if(show && progressDialog == null)
        {
            progressDialog = CoreUtils.buildProgressDialog(this, getString(R.string.abc_reg_in_progress), null, true, true);
            progressDialog.show();
        }
        else if(!show && progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void onClickRegister(View view) throws JSONException
    {
        hideError();
        String email = ((EditText) findViewById(R.id.teEmail)).getText().toString().trim();
        String deviceId = ((EditText) findViewById(R.id.teDeviceId)).getText().toString().trim();
        // Phone is trimmed like the other fields but never validated, so it can be sent empty.
        String phone = ((EditText) findViewById(R.id.tePhone)).getText().toString().trim();
        // Checks run in order and each returns early, so only the first failing field's message is
        // shown; a 4-character email stops here even if the device id is also too short.
        if(email.length() < 5)
        {
            showError(getString(R.string.abc_err_please_enter_correct_email));
            return;
        }
        // The device id needs at least ten characters after trimming; a 9-character id is
        // rejected.
        if(deviceId.length() < 10)
        {
            showError(getString(R.string.abc_err_please_enter_correct_id));
            return;
        }
        showProgress(true);
        // The callback is wrapped in an ActivityCallback tied to this activity, as on the recovery
        // screen.
        ApiClient.getInstance().register(email, deviceId, phone,
            new ActivityCallback(this, new ApiCallback()
            {
                @Override
                public void onResult(boolean success, JSONObject response) throws JSONException
                {
                    if(resumed)
                    {
                        showProgress(false);

                        // A reply with result 0 counts as success; a missing result field makes
                        // getLong throw JSONException out of onResult.
                        if(response != null && 0L == response.getLong("result")) // OK
                            Utils.showMessageDialog(RegistrationActivity.this,
                                getString(R.string.abc_thanks_for_reg),
                                getString(R.string.abc_reg_successfull),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        finish();
                                    }
                                });
                        else
                        {
                            // Stays -1 when the reply is null or has no code, which selects the
                            // generic registration-failed text.
                            int code = -1;
                            if(response != null && response.has("code"))
                                code = response.getInt("code");
                            String msg;
                            switch(code)
                            {
                                // 4003 and 4004 map to the user-exists and
                                // device-already-registered texts; here 8005 maps to
                                // device-id-not-found, while on the recovery screen the same code
                                // maps to user-not-found.
                                case 4003:
                                    msg = getString(R.string.abc_err_user_already_exists);
                                    break;
                                case 4004:
                                    msg = getString(R.string.abc_err_device_already_registered);
                                    break;
                                case 8005:
                                    msg = getString(R.string.abc_err_device_id_not_found);
                                    break;
                                default:
                                    msg = getString(R.string.abc_err_registration_failed);
                                    break;
                            }
                            Utils.showMessageDialog(RegistrationActivity.this,
                                getString(R.string.abc_error),
                                msg);
                        }
                    }
                    else
                    {
                        // Parks this callback and its reply so that onResume can run the same
                        // handling once the screen is visible.
                        pausedCallback = this;
                        pausedResponse = response;
                    }
                }
            }));
    }

    /**
     * Opens SMS setup and passes the phone field's raw text under the extra simNumber; unlike
     * registration, this text is neither trimmed nor checked.
     */
    public void onClickSetup(View view)
    {
        Intent intent = new Intent(this, SmsConfigActivity.class);
        // The cast to TextView works because EditText is a subclass of TextView.
        intent.putExtra("simNumber", ((TextView) findViewById(R.id.tePhone)).getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        errorLabel = (TextView) findViewById(R.id.lbError);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared after super so that replies arriving from now on are deferred.
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the replay check so the replayed callback takes the visible branch.
        resumed = true;
        if(pausedCallback != null)
        {
            // Replays the parked reply through a fresh ActivityCallback, and the callback is
            // cleared after it so the reply is not shown twice.
            new ActivityCallback(this, pausedCallback).onResult(pausedResponse != null, pausedResponse);
            pausedCallback = null;
        }
    }
}
