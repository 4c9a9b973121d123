/*
 * Lets a user request a password recovery by email. onClickRecover checks the address, shows a
 * progress dialog and sends the request through ApiClient. Its callback then shows either a
 * success dialog that closes the screen or an error dialog chosen by the reply's code. The resumed
 * flag, kept by onPause and onResume, decides whether a reply is shown at once. A reply that
 * arrives while paused is parked in pausedCallback and pausedResponse and replayed from onResume,
 * so the dialogs and progress handling run only on a visible screen.
 */
package ru.oblerex.asteriumapp.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.api2.ActivityCallback;
import ru.oblerex.asteriumapp.api2.ApiCallback;
import ru.oblerex.asteriumapp.api2.ApiClient;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/*
 * Экран восстановления пароля
 */
public class PasswordRecoveryActivity extends AppCompatActivity
{
    /**
     * Set only between onResume and onPause; an API callback that arrives while the screen is not
     * in the foreground is kept, without touching any UI, and handled at the next resume.
     */
    private boolean resumed = false;
    /**
     * The callback whose reply arrived while paused; it is non-null only until onResume replays it
     * and clears it.
     */
    private ApiCallback pausedCallback;
    /**
     * Reply kept alongside pausedCallback; onResume passes success as true only when this is
     * non-null.
     */
    private JSONObject pausedResponse;
    private TextView errorLabel;
    /**
     * The single progress dialog currently on screen, or null; showProgress checks it so a second
     * dialog is never stacked and a dismissed one is never dismissed again.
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
        // Showing while a dialog is already up, or hiding while none is up, does nothing, so
        // repeated calls are harmless.
        if(show && progressDialog == null)
        {
            progressDialog = CoreUtils.buildProgressDialog(this, getString(R.string.abc_password_recovering), null, true, true);
            progressDialog.show();
        }
        else if(!show && progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void onClickRecover(View view) throws JSONException
    {
        hideError();
        // Trimmed first, so surrounding spaces do not count toward the minimum below; for example
        // " a@b " becomes "a@b", length 3, and is rejected.
        String email = ((EditText) findViewById(R.id.teEmail)).getText().toString().trim();
        if(email.length() < 5)
        {
            showError(getString(R.string.abc_err_please_enter_correct_email));
            return;
        }
        showProgress(true);
        // The anonymous ApiCallback is wrapped in an ActivityCallback bound to this activity
        // before it is handed to ApiClient.
        ApiClient.getInstance().recoverPassword(email,
            new ActivityCallback(this, new ApiCallback()
            {
                @Override
                public void onResult(boolean success, JSONObject response) throws JSONException
                {
                    // A response that lands while paused waits for onResume.
                    if(resumed)
                    {
                        showProgress(false);

                        // Success needs a non-null reply whose result is 0; a reply without a
                        // result field makes getLong throw JSONException, which onResult declares.
                        if(response != null && 0L == response.getLong("result")) // OK
                            Utils.showMessageDialog(PasswordRecoveryActivity.this,
                                getString(R.string.abc_title_password_recovery),
                                getString(R.string.abc_password_recovered),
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
                            // -1 marks a reply that is null or has no code, and falls through to
                            // the default message.
                            int code = -1;
                            if(response != null && response.has("code"))
                                code = response.getInt("code");
                            String msg;
                            switch(code)
                            {
                                // 8005 selects the user-not-found-by-email text; every other code,
                                // including -1, gets the generic failure text.
                                case 8005:
                                    msg = getString(R.string.abc_err_user_not_found_by_email);
                                    break;
                                default:
                                    msg = getString(R.string.abc_err_password_recovery_failed);
                                    break;
                            }
                            Utils.showMessageDialog(PasswordRecoveryActivity.this,
                                getString(R.string.abc_error),
                                msg);
                        }
                    }
                    else
                    {
                        // Storing this same anonymous callback lets onResume rerun it later, when
                        // resumed is true and the visible branch is taken.
                        pausedCallback = this;
                        pausedResponse = response;
                    }
                }
            }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        errorLabel = (TextView) findViewById(R.id.lbError);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the replay so the replayed callback shows its dialog instead of parking
        // itself again.
        resumed = true;
        if(pausedCallback != null)
        {
            // The stored callback is rewrapped in a fresh ActivityCallback; its body reads only
            // response, not the derived success flag.
            new ActivityCallback(this, pausedCallback).onResult(pausedResponse != null, pausedResponse);
            // Cleared after the replay so the same reply is not shown again on a later resume.
            pausedCallback = null;
        }
    }
}
