/*
 * Runs the login screen, which signs the user in with a typed username and password, the demo
 * account, or a Google, VK or Facebook account. Each path ends in connectWire, which configures
 * the Wire singleton and connects on a new thread. The result comes back as local broadcasts
 * handled by WireStateReceiver, which is registered in onResume and unregistered in onPause. On
 * CONNECTED the receiver stores the credentials or the social domain in Prefs and opens the next
 * screen, and onResume later replays that stored choice to log in again automatically. Provider
 * results return through onActivityResult, and per-provider in-progress flags keep the busy state
 * consistent across resumes.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.core.Command;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.AnswerListener;
import ru.oblerex.asteriumapp.core.TaskHolder;
import ru.oblerex.asteriumapp.core.TaskListener;
import ru.oblerex.asteriumapp.push.RegistrationIntentService;
import ru.oblerex.asteriumapp.registration.PasswordRecoveryActivity;
import ru.oblerex.asteriumapp.registration.RegistrationActivity;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.oblerex.tracker.TrackerController;
import ru.umka.umkaapp.R;

/**
 * Implements the GoogleApiClient callbacks so that onClickGoogle can pass this activity to the
 * client builder; onConnected is used to finish a Google sign-out that was deferred because the
 * client was not connected yet.
 */
public class LoginActivityNew extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = "LoginActivity";

    /**
     * Set true only in onCreate and cleared when a Google, VK or Facebook login fails or is
     * cancelled; onResume attempts the automatic login only while it is true, so after such a
     * failure later resumes of the same instance do not retry by themselves.
     */
    private boolean authInProgress;
    /**
     * Set by the AUTH_FAILED broadcast so that the DISCONNECTED broadcast that may follow does not
     * add a network-failure dialog on top of the authentication dialog; reset in onResume and at
     * the start of every connection attempt.
     */
    private boolean wireAuthFailed = false;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private WireStateReceiver wireReceiver;
    private boolean vkLoginInProgress = false;
    private boolean facebookLoginInProgress = false;
    /**
     * Static, so it outlives this activity instance; it is set when a sign-out is requested while
     * the shared Google client is disconnected, and consumed in onConnected once the client
     * connects.
     */
    private static boolean googleSignOutPending = false;
    /**
     * Guards onClickGoogle against starting a second sign-in; it is cleared on sign-in failure and
     * on AUTH_FAILED, but not on a successful connection.
     */
    private boolean googleLoginInProgress = false;

    private List<String> facebookPermissions;
    private CallbackManager facebookCallbackManager;

    /**
     * Captured in onClickEnter only when at least one field is non-empty, and written to Prefs by
     * the CONNECTED handler if remember-me is checked; an empty-field demo login leaves the
     * previous values untouched.
     */
    private String lastUsername, lastPassword;
    /**
     * Read from the launch intent in onResume and forwarded once to MapsActivity by
     * openNextScreen, which then clears it.
     */
    private Command deepLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        TrackerController.isBound(this);
        String version = Utils.getAppVersionName(LoginActivityNew.this);
        TextView lbVersion = (TextView) findViewById(R.id.lbVersion);
        lbVersion.setText("v." + version);

        // Enables the one automatic login attempt that onResume makes for this instance.
        authInProgress = true;

        EditText teLogin = (EditText) findViewById(R.id.teUsername);
        boolean rememberMe = Prefs.getInstance().isRememberMe();

        CheckBox cbRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);
        cbRememberMe.setChecked(rememberMe);

        // The stored credentials are copied into the fields here because onClickEnter reads its
        // input from the fields, so the remember-me auto-login in onResume depends on this
        // prefill.
        if (rememberMe) {
            EditText tePasswd = (EditText) findViewById(R.id.tePassword);
            teLogin.setText(Prefs.getInstance().getUsername());
            tePasswd.setText(Prefs.getInstance().getPassword());
        }

        // Must run before onClickFacebook, which needs facebookPermissions and the callback
        // registered here, and before onActivityResult forwards results to
        // facebookCallbackManager.
        initFacebook();

        vkLoginInProgress = false;
        this.facebookLoginInProgress = false;
        this.googleLoginInProgress = false;

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Wire.getInstance().resume();

        // The receiver lives only between onResume and onPause, so Wire broadcasts sent while this
        // screen is paused are not seen here; the busy state below is therefore recomputed from
        // Wire and the provider flags on every resume.
        this.wireAuthFailed = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Wire.DISCONNECTED");
        filter.addAction("Oblerex.Wire.AUTH_FAILED");
        filter.addAction("Oblerex.Wire.RECONNECTION_CANCELLED");
        wireReceiver = new WireStateReceiver();
        MyApp.registerLocalReceiver(wireReceiver, filter);

        // A login still running when the user returns, for example from a provider's sign-in
        // screen, keeps the controls disabled.
        setLoginBusy(Wire.getInstance().isReconnecting() || Wire.getInstance().isConnecting() || googleLoginInProgress || vkLoginInProgress || facebookLoginInProgress);

        // Google Play services are required for login
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        // Without Google Play services the login layout is replaced by the install prompt, and the
        // rest of onResume, including logout handling and auto-login, is skipped.
        if (gapi.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            findViewById(R.id.loginLayout).setVisibility(View.GONE);
            findViewById(R.id.noGappsLayout).setVisibility(View.VISIBLE);
        } else {

            // check if signout is required
            boolean socialLogout = getIntent().getBooleanExtra("socialLogout", false);
            // The extra is reset to false so that later resumes of the same intent do not repeat
            // the logout.
            if (socialLogout) {
                final String socialDomain = getIntent().getStringExtra("socialDomain");
                Log.i(LOG_TAG, "perform social logout from " + socialDomain);
                getIntent().putExtra("socialLogout", false);
                // For the no-social case only the refresh reset runs and onResume returns early,
                // so neither the social buttons update nor the auto-login below runs.
                if (WireConstants.NONE == socialDomain) {
                    CoreUtils.resetRefresh();
                    return;
                } else {
                    setLoginBusy(true);
                    // The Google branch does not reset the refresh itself; signOutGoogle does that
                    // once the client is connected, possibly later through onConnected.
                    switch (socialDomain) {
                        case "VK":
                            VKSdk.logout();
                            CoreUtils.resetRefresh();
                            setLoginBusy(false);
                            break;
                        case "Google":
                            signOutGoogle();
                            setLoginBusy(false);
                            break;
                        case "Facebook":
                            LoginManager.getInstance().logOut();
                            CoreUtils.resetRefresh();
                            setLoginBusy(false);
                            break;
                        default:
                            break;
                    }
                }
            }

            // init social buttons
            updateSocialButtons();

            // Re-read on every resume that passes the Play services check; openNextScreen clears
            // the field after forwarding it.
            deepLink = (Command) getIntent().getSerializableExtra("deepLink");

            // do auth
            if (authInProgress) {
                // try to connect
                if (Wire.getInstance().isConnected()) {
                    openNextScreen(true);
                } else if (!Wire.getInstance().isConnecting()) {
                    String socialDomain = Prefs.getInstance().getSocialDomain();
                    if (socialDomain == null) {
                        if (Prefs.getInstance().isRememberMe()) {
                            onClickEnter(null);
                        }
                    } else {
                        switch (socialDomain) {
                            case "VK":
                                onClickVk(null);
                                break;
                            case "Facebook":
                                onClickFacebook(null);
                                break;
                            case "Google":
                                onClickGoogle(null);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(wireReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Code 101 comes from onClickGoogle (GET_ACCOUNTS) and code 100 from detectLocation (fine
        // location); a grant re-runs that action, while a denial or an empty result array does
        // nothing further.
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onClickGoogle(null);
                }
                break;
            }
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    detectLocation();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Marks the screen busy, hands the parameters to Wire and the API client, then connects on a
     * new thread. For social logins the username and password are null, method names the provider
     * and socialId carries the provider token. The outcome arrives only through WireStateReceiver
     * broadcasts.
     */
    private void connectWire(final String username, final String password, final String method, final String socialId, final String email) {
        setLoginBusy(true);
        String url = Utils.getStringResource("ws_url");
        Wire.getInstance().setConnectionParams(url, username, password, method, socialId, email);
        ru.oblerex.asteriumapp.api2.ApiClient.getInstance().setCredentials(username, password);
        Thread connector = new Thread(new WireConnectRunnable());
        connector.start();
    }

    /**
     * Connects the wire off the UI thread.
     */
    public class WireConnectRunnable implements Runnable {
        @Override
        public void run() {
            LoginActivityNew.this.wireAuthFailed = false;
            Wire.getInstance().setReconnectEnabled(false);
            Wire.getInstance().connect();
        }
    }

    /**
     * Receives the Wire state broadcasts registered in onResume and drives the busy state, Prefs
     * updates and error dialogs from them.
     */
    private class WireStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    Wire.getInstance().setReconnectEnabled(true);

                    String socialDomain = Wire.getInstance().getSocialDomain();
                    // A null social domain means a password or demo login: the stored social
                    // domain is cleared so that the next auto-login uses the credentials path, and
                    // the password is stored only if the checkbox is checked at this moment.
                    if (socialDomain == null) {
                        Prefs.getInstance().setSocialDomain(null);
                        CheckBox cbRememberMe = (CheckBox) findViewById(R.id.cbRememberMe);
                        if (cbRememberMe.isChecked()) {
                            // lastUsername and lastPassword still hold whatever the last non-empty
                            // Enter click set, or null if there was none.
                            Prefs.getInstance().setUsername(lastUsername);
                            Prefs.getInstance().setPassword(lastPassword);
                        }
                    } else {
                        // in spite of actual checkbox value, always remember social domain
                        Prefs.getInstance().setSocialDomain(socialDomain);
                        // lastSocial is kept separately from the social domain because the
                        // password branch above clears only the social domain; updateSocialButtons
                        // uses lastSocial to highlight the last provider used.
                        Prefs.getInstance().setLastSocial(socialDomain);
                    }

                    if (Prefs.getInstance().getSoftwarePassword() == null) {
                        Core.getInstance().changeSoftwarePassword();
                    }

                    // Called without NEW_TASK, unlike the already-connected path in onResume.
                    openNextScreen(false);

                    break;
                case "Oblerex.Wire.DISCONNECTED":
                    setLoginBusy(false);
                    boolean forced = intent.getBooleanExtra("forced", false);
                    // No dialog when the disconnect was forced or when an authentication failure
                    // has already been reported for this attempt.
                    if (!forced && !LoginActivityNew.this.wireAuthFailed) {
                        Utils.showMessageDialog(LoginActivityNew.this,
                                getString(R.string.abc_net_fail_dialog_title),
                                getString(R.string.abc_net_fail_dialog_message));
                    }
                    break;
                case "Oblerex.Wire.AUTH_FAILED":
                    // All provider flags are cleared so that the next onResume does not show the
                    // controls as busy and onClickGoogle is no longer blocked.
                    LoginActivityNew.this.wireAuthFailed = true;
                    LoginActivityNew.this.vkLoginInProgress = false;
                    LoginActivityNew.this.facebookLoginInProgress = false;
                    LoginActivityNew.this.googleLoginInProgress = false;
                    // A failed Google attempt also signs out of Google, the same call that the
                    // social-logout path uses.
                    if (intent.hasExtra("socialDomain") && "Google".equals(intent.getStringExtra("socialDomain"))) {
                        signOutGoogle();
                    }
                    setLoginBusy(false);
                    Utils.showMessageDialog(LoginActivityNew.this,
                            getString(R.string.abc_auth_dialog_title),
                            getString(R.string.abc_auth_dialog_message));
                    break;
                // stop progress
                case "Oblerex.Wire.RECONNECTION_CANCELLED":
                    setLoginBusy(false);
                default:
                    break;
            }
        }
    }

    /**
     * Set login controls busyness state:
     * - progress bar (visibility)
     * - controls disable/enable
     */
    private void setLoginBusy(boolean busy) {
        // Every login path calls this with true before starting, so all login controls are
        // disabled together while an attempt runs, and with false on each failure path.
        ProgressBar pbConnecting = (ProgressBar) findViewById(R.id.pbConnecting);
        pbConnecting.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teUsername).setEnabled(!busy);
        findViewById(R.id.tePassword).setEnabled(!busy);
        findViewById(R.id.btnEnter).setEnabled(!busy);
        findViewById(R.id.btnDemo).setEnabled(!busy);
        findViewById(R.id.btnLoginGoogle).setEnabled(!busy);
        findViewById(R.id.btnLoginVk).setEnabled(!busy);
        findViewById(R.id.btnLoginFacebook).setEnabled(!busy);
        findViewById(R.id.cbRememberMe).setEnabled(!busy);
        findViewById(R.id.lbSignInSocial).setEnabled(!busy);
    }

    /**
     * Open "Change SkyTag" screen if
     * selected SkyTag is not present,
     * otherwise open map.
     *
     * @param removePrevious should previous intent be removed?
     */
    private void openNextScreen(boolean removePrevious) {
        final Class<?> activity;
        if (Core.getInstance().getSkytag() == null) {
            activity = ChangeSkytagActivity.class;
        } else {
            activity = MapsActivity.class;
        }

        Intent intent = new Intent(getApplicationContext(), activity);

        // The deep link is forwarded only to MapsActivity; when ChangeSkytagActivity opens
        // instead, it stays in the field for a later call.
        if (activity == MapsActivity.class) {
            if (deepLink != null) {
                intent.putExtra("deepLink", deepLink);
                deepLink = null;
            }
        }

		// Only the already-connected path in onResume passes true.
		if (removePrevious) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

        startActivity(intent);
    }

    // DEMO ->

    public void onClickDemo(View view) {
        // Uses the same connect path as a typed login, with fixed demo credentials and no social
        // method.
        connectWire("demo", "demo", WireConstants.NONE, null, null);
    }

    // -> DEMO

    // ENTER ->

    public void onClickEnter(View view) {
        TextView teLogin = (EditText) findViewById(R.id.teUsername);
        TextView tePasswd = (EditText) findViewById(R.id.tePassword);
        String username = teLogin.getText().toString();
        String userpass = tePasswd.getText().toString();
        // Both fields empty turns into a demo login and leaves lastUsername and lastPassword
        // unchanged; if only one field is empty, the values are sent as typed, including the empty
        // one.
        if (username.length() == 0 && userpass.length() == 0) {
            // special case when nothing is entered
            username = "demo";
            userpass = "demo";
        } else {
            lastUsername = username;
            lastPassword = userpass;
        }
        connectWire(username, userpass, WireConstants.NONE, null, null);
    }

    // -> ENTER

    // Google +

    public void onClickGoogle(View view) {

        if (googleLoginInProgress) {
            return;
        }

        // Without GET_ACCOUNTS, only a permission request with code 101 is made, preceded by a
        // confirmation dialog when a rationale should be shown; onRequestPermissionsResult calls
        // this method again once the permission is granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                CoreUtils.showConfirmDialog(this, getString(R.string.abc_perm_accounts_needed), new AnswerListener() {
                    @Override
                    public void onAnswer(boolean success) {
                        if (success) {
                            ActivityCompat.requestPermissions(LoginActivityNew.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 101);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 101);
            }
        } else {
            Log.i(LOG_TAG, "sign in with Google Plus...");

            // The in-progress flag and busy state are set only after the permission check passes,
            // so a declined request leaves no stale flag.
            this.googleLoginInProgress = true;

            setLoginBusy(true);
            Core.getInstance().setPhotoUrl(null);

            // The client is built once and stored in MyApp for reuse; enableAutoManage binds it to
            // the activity that built it. The ID token and server auth code are both requested for
            // the server client id, together with email and read-only contacts scope.
            if (null == MyApp.getApiClient()) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(Utils.getStringResource("server_client_id"))
                        .requestServerAuthCode(Utils.getStringResource("server_client_id"))
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"))
                        .build();

                MyApp.setApiClient(new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(LoginActivityNew.this)
                        .enableAutoManage(LoginActivityNew.this, LoginActivityNew.this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build()
                );
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(MyApp.getApiClient());
            // Request code 0 is matched in onActivityResult, which passes the result to
            // handleGoogleSignInResult.
            startActivityForResult(signInIntent, 0);
        }
    }

    public void onClickRegister(View view) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivity(intent);
    }

    public void onClickRecover(View view) {
        Intent intent = new Intent(this, PasswordRecoveryActivity.class);
        startActivity(intent);
    }

    public void onClickInstallGapps(View view) {
        try {
            // The market: scheme needs a store app; when none handles it, the web store page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    /**
     * On success, the photo URL and a registration token are stored, then the ID token is sent to
     * Wire with the email. Any failure clears the Google and auth flags and re-enables the
     * controls, so onResume will not auto-retry.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(LOG_TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();

            Core.getInstance().setPhotoUrl(acct.getPhotoUrl() == null ? null : acct.getPhotoUrl().toString());

            final String email = acct.getEmail();
            if (null != email) {
                // The token is the part before the first "@"; an email with no "@" is used whole.
                Core.getInstance().setRegistrationToken(email.split("@")[0]);
            }

            final String id = acct.getIdToken();
            if (null != id) {
                // The Google ID token, not the account id, is passed as socialId;
                // googleLoginInProgress stays true until AUTH_FAILED clears it.
                this.connectWire(null, null, "Google", id, email);
            } else {
                this.googleLoginInProgress = false;
                this.authInProgress = false;
                setLoginBusy(false);
                Utils.showMessageDialog(this, getString(R.string.abc_auth_dialog_title),
                        getString(R.string.abc_gplus_login_failed));
            }
        } else {
            this.googleLoginInProgress = false;
            this.authInProgress = false;
            setLoginBusy(false);
            // The status code is shown in the failure message for every code except the
            // user-cancel one.
            final int code = result.getStatus().getStatusCode();
            // 12501: sign-in cancelled by the user
            if (12501 != code) {
                Utils.showMessageDialog(this, getString(R.string.abc_auth_dialog_title),
                        getString(R.string.abc_gplus_login_failed_with_code, code));
            }
        }
    }

    // -> Google +

    // VK ->

    public void onClickVk(View view) {
        // Sets the flag and busy state before either the session wake-up or a fresh VK login
        // starts.
        this.vkLoginInProgress = true;

        setLoginBusy(true);
        Core.getInstance().setPhotoUrl(null);

        // A stored VK session is first revived with wakeUpSession; if that call returns true, its
        // callback finishes the login. Otherwise execution falls through to a fresh VKSdk.login,
        // whose result comes back through onActivityResult.
        if (VKSdk.isLoggedIn()) {
            Log.i(LOG_TAG, "wakeup old VK auth...");
            if (VKSdk.wakeUpSession(getApplicationContext(), new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState loginState) {
                    if (VKSdk.LoginState.LoggedIn == loginState) {
                        VKAccessToken vkAccessToken = VKAccessToken.currentToken();
                        fetchVkUserPhoto(vkAccessToken);
                    }
                }

                @Override
                public void onError(VKError error) {
                    LoginActivityNew.this.vkLoginInProgress = false;
                    setLoginBusy(false);
                    // -102: login cancelled by the user
                    if (VKError.VK_CANCELED != error.errorCode) {
                        Utils.showMessageDialog(LoginActivityNew.this, getString(R.string.abc_auth_dialog_title),
                                getString(R.string.abc_vk_login_failed_with_code, error.errorCode));
                    }
                }
            })) return;
            Log.i(LOG_TAG, "wakeup VK auth has been failed");
        }
        Log.i(LOG_TAG, "exec new VK auth...");
        // Requests the email, friends, wall and messages scopes for a new VK session.
        VKSdk.login(LoginActivityNew.this, "email", "friends", "wall", "messages");
    }

    /**
     * Asks VK for the current user's photo_50 field and then continues to handleVkLogin on both
     * success and error, so a failed photo lookup never blocks the login.
     */
    private void fetchVkUserPhoto(final VKAccessToken vkAccessToken) {
        // additional request - load user photo url
        Log.i(LOG_TAG, "requesting auth user photo url...");
        VKApi.users()
                .get(VKParameters.from("fields", "photo_50"))
                .executeWithListener(new VKRequest.VKRequestListener() {
                       @Override
                       public void onError(VKError error) {
                           super.onError(error);
                           Log.i(LOG_TAG, "unable to get user profile photo url, error: " + error.toString());
                           handleVkLogin(vkAccessToken);
                       }

                       @Override
                       public void onComplete(VKResponse response) {
                           super.onComplete(response);
                           VKUsersArray users = (VKUsersArray) response.parsedModel;
                           final Iterator it = users.iterator();
                           // Only the first user in the response is used; the break leaves the
                           // loop after one item.
                           while (it.hasNext()) {
                               VKApiUserFull user = (VKApiUserFull) it.next();
                               Core.getInstance().setPhotoUrl(user.photo_50);
                               Log.i(LOG_TAG, "user profile photo url: " + user.photo_50);
                               break;
                           }
                           handleVkLogin(vkAccessToken);
                       }
                   }
                );
    }

    /**
     * The VK access token is passed as socialId together with its email, which may be null;
     * vkLoginInProgress is cleared right after the connection starts, so only the Wire broadcasts
     * report the outcome.
     */
    private void handleVkLogin(final VKAccessToken vkAccessToken) {
        final String email = vkAccessToken.email;
        if (null != email) {
            Core.getInstance().setRegistrationToken(email.split("@")[0]);
        }
        this.connectWire(null, null, "VK", vkAccessToken.accessToken, vkAccessToken.email);
        this.vkLoginInProgress = false;
    }

    // <- VK

    private void updateSocialButtons() {
        final View googleButton = findViewById(R.id.btnLoginGoogle);
        final View vkButton = findViewById(R.id.btnLoginVk);
        final View facebookButton = findViewById(R.id.btnLoginFacebook);
        final String lastSocial = Prefs.getInstance().getLastSocial();
        if (lastSocial != null) {
            Utils.setViewAlpha(googleButton, 0.4f);
            Utils.setViewAlpha(vkButton, 0.4f);
            Utils.setViewAlpha(facebookButton, 0.4f);

            switch (lastSocial) {
                case "Google":
                    Utils.setViewAlpha(googleButton, 1.0f);
                    break;
                case "VK":
                    Utils.setViewAlpha(vkButton, 1.0f);
                    break;
                case "Facebook":
                    Utils.setViewAlpha(facebookButton, 1.0f);
                    break;
            }
        } else {
            Utils.setViewAlpha(googleButton, 1.0f);
            Utils.setViewAlpha(vkButton, 1.0f);
            Utils.setViewAlpha(facebookButton, 1.0f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to all three providers: the Facebook manager and the VK SDK pick
        // out their own request codes, and Google sign-in uses request code 0 from onClickGoogle.
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>> onActivityResult: " + requestCode + " " + resultCode + " " + data);
        if (null != facebookCallbackManager) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }

        // VKSdk.onActivityResult reports whether the result was a VK one; the return value is not
        // used further.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                fetchVkUserPhoto(vkAccessToken);
            }

            @Override
            public void onError(VKError error) {
                LoginActivityNew.this.vkLoginInProgress = false;
                // A VK error clears authInProgress, so onResume will not retry automatically for
                // this instance.
                LoginActivityNew.this.authInProgress = false;
                setLoginBusy(false);
                if (VKError.VK_CANCELED != error.errorCode) {
                    Utils.showMessageDialog(LoginActivityNew.this, getString(R.string.abc_auth_dialog_title),
                            getString(R.string.abc_vk_login_failed_with_code, error.errorCode));
                }
            }
        })) {

        }
    }

    private void initFacebook() {
        // The SDK is initialised with the application context before any other Facebook call; the
        // callback is registered on the shared LoginManager and linked to this activity's callback
        // manager, which onActivityResult feeds.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        this.facebookPermissions = new ArrayList<String>();
        this.facebookPermissions.add("email");
        this.facebookPermissions.add("public_profile");
        this.facebookPermissions.add("user_friends");
        this.facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                LoginActivityNew.this.facebookLoginInProgress = false;
                LoginActivityNew.this.authInProgress = false;
                setLoginBusy(false);
                Utils.showMessageDialog(LoginActivityNew.this, LoginActivityNew.this.getString(R.string.abc_auth_dialog_title),
                        LoginActivityNew.this.getString(R.string.abc_fb_login_cancelled));
            }

            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.i(LOG_TAG, "logged in with Facebook, user id: " + loginResult.getAccessToken().getUserId());

                final AccessToken accessToken = loginResult.getAccessToken();

                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,picture");
                GraphRequest request = new GraphRequest(
                        accessToken,
                        "/me",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                JSONObject json = response.getJSONObject();
                                // A missing or unparsable response only loses the registration
                                // token and photo; connectWire below still runs with the access
                                // token.
                                if (json != null) {
                                    try {
                                        String email = json.has("email") ? json.getString("email") : null;

                                        if (null != email) {
                                            Core.getInstance().setRegistrationToken(email.split("@")[0]);
                                        }

                                        if (json.has("picture")) {
                                            JSONObject picture = json.getJSONObject("picture");
                                            if (picture.has("data")) {
                                                JSONObject data = picture.getJSONObject("data");
                                                // A default silhouette picture is ignored, leaving
                                                // the photo URL null as set in onClickFacebook.
                                                if (!data.getBoolean("is_silhouette")) {
                                                    Core.getInstance().setPhotoUrl(data.getString("url"));
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Unlike the VK and Google paths, the email is not passed to Wire
                                // here; it is used only for the registration token.
                                connectWire(null, null, "Facebook", accessToken.getToken(), null);
                                LoginActivityNew.this.facebookLoginInProgress = false;
                            }
                        });
                request.executeAsync();
            }

            @Override
            public void onError(FacebookException e) {
                // An authorization error while a Facebook token is still stored logs out that
                // token and starts a new login; any other error ends the attempt with a dialog
                // showing the exception text.
                if (e instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    onClickFacebook(null);
                } else {
                    LoginActivityNew.this.facebookLoginInProgress = false;
                    LoginActivityNew.this.authInProgress = false;
                    setLoginBusy(false);
                    Utils.showMessageDialog(LoginActivityNew.this, LoginActivityNew.this.getString(R.string.abc_auth_dialog_title),
                            LoginActivityNew.this.getString(R.string.abc_fb_login_failed_with_code, e.toString()));
                }
            }
        });
    }

    public void onClickFacebook(View view) {

        // No guard against repeated clicks here; the busy state disables the button, and the
        // registered callback clears the flag on cancel or error.
        this.facebookLoginInProgress = true;

        setLoginBusy(true);
        Core.getInstance().setPhotoUrl(null);

        LoginManager.getInstance().logInWithReadPermissions(this, this.facebookPermissions);
    }

    public void onClickSos(View view) {
        detectLocation();
    }

    /**
     * Run GPS detection task (with a dialog).
     */
    private void detectLocation() {
        // Without fine-location permission, only a request with code 100 is made, after a
        // confirmation dialog when a rationale should be shown; a grant returns here through
        // onRequestPermissionsResult.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                CoreUtils.showConfirmDialog(this, getString(R.string.abc_perm_location_required), new AnswerListener() {
                    @Override
                    public void onAnswer(boolean success) {
                        if (success) {
                            ActivityCompat.requestPermissions(LoginActivityNew.this, new String[]{Manifest.permission
                                    .ACCESS_FINE_LOCATION}, 100);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        } else {
            LocationTask locationTask;
            // The same TaskHolder is given to the progress dialog and told about the task before
            // the dialog is shown and the task runs; the task's callback dismisses the dialog when
            // it finishes or is cancelled.
            TaskListener taskListener = new TaskHolder();
            final AlertDialog progressDialog = CoreUtils.buildProgressDialog(this, getString(R.string.abc_coordinates_detection), taskListener, true, true);
            locationTask = new LocationTask(this, false, new LocationTask.LocationCallback() {
                @Override
                public void onFinish(boolean cancelled) {
                    progressDialog.dismiss();
                }
            });
            taskListener.onTaskStarted(locationTask);
            progressDialog.show();
            locationTask.execute(this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Finishes a sign-out that signOutGoogle deferred while the client was disconnected.
        if (LoginActivityNew.googleSignOutPending) {
            LoginActivityNew.googleSignOutPending = false;
            signOutGoogle();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Three cases: no client only logs a warning; a connected client signs out, resets the refresh
     * and clears the pending flag; a disconnected client sets the pending flag and starts
     * connecting, after which onConnected calls this method again. When a sign-out is already
     * pending, no second connect is issued.
     */
    private void signOutGoogle() {
        GoogleApiClient apiClient = MyApp.getApiClient();
        if (null == apiClient) {
            Log.w(LOG_TAG, "unable to logout from Google Plus, no gapi");
        } else if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.w(LOG_TAG, "Google sign out completed");
                }
            });
            CoreUtils.resetRefresh();
            googleSignOutPending = false;
        } else {
            Log.w(LOG_TAG, "unable to logout from Google Plus, null ? " + (null == apiClient) + ", conn: " + (null != apiClient && apiClient.isConnected()));
            System.out.println(">>>>FAG" + LoginActivityNew.googleSignOutPending);
            if (!LoginActivityNew.googleSignOutPending) {
                LoginActivityNew.googleSignOutPending = true;
                MyApp.getApiClient().connect();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity instead of using the default back handling.
        finish();
    }

    /**
     * Unchecking clears the stored password at once but keeps the username; checking stores
     * nothing until the next CONNECTED broadcast saves the credentials.
     */
    public void rememberMeClick(View view) {
        CheckBox cbRememberMe = (CheckBox) view;
        if (!cbRememberMe.isChecked()) {
            Prefs.getInstance().setPassword(null);
        }
        Prefs.getInstance().setRememberMe(cbRememberMe.isChecked());
    }

}
