/*
 * Stand-in for Google Play services sign-in: the screen the stand-in's sign-in intent opens (the real
 * sign-in needs the Play services app, which cannot run here). It signs in the account its setting names
 * (standin.social.SocialAccounts, network "Google") and finishes at once: RESULT_OK with the account (Bundle
 * extra "googleSignInAccount"), or RESULT_CANCELED with the status in "googleSignInStatus": 12501 when the
 * setting is "cancel", 12500 (sign-in failed) when it is "fail".
 */
package standin.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class GoogleSignInActivity extends Activity {
    private static final int SIGN_IN_CANCELLED = 12501, SIGN_IN_FAILED = 12500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject account = SocialAccounts.signedIn("Google");
        if (account == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("googleSignInStatus",
                    SocialAccounts.FAIL.equals(SocialAccounts.signIn("Google")) ? SIGN_IN_FAILED : SIGN_IN_CANCELLED));
        } else {
            Bundle extra = new Bundle();
            extra.putString("idToken", account.optString("token"));
            extra.putString("email", account.optString("email"));
            extra.putString("photoUrl", SocialAccounts.photoUrl(account));
            setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", extra));
        }
        finish();
    }
}
