/*
 * Runs one Google share or app invite, chosen by the launch intent's kind extra, and each is
 * started with startActivityForResult. onActivityResult tells the two apart by request code: 999
 * means an invite, and any other code means a share. It then reports the outcome and finishes.
 * When the activity is recreated with saved state, onCreate launches nothing, so the result of the
 * earlier launch can still arrive.
 */
package ru.oblerex.asteriumapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

public class GooglePostActivity extends AppCompatActivity
{
    private void inviteUser(String userId)
    {
        // Builds an App Invite intent titled with the app name, with a message containing the
        // skytag and a deep link of the form /invite_by/<skytag>.
        Intent intent = new com.google.android.gms.appinvite.AppInviteInvitation.IntentBuilder(getString(R.string.app_name))
            .setMessage(getString(R.string.abc_lets_go_share_location, Core.getInstance().getSkytag()))
            .setDeepLink(Uri.parse("/invite_by/" + Core.getInstance().getSkytag()))
            .build();
        // onActivityResult matches request code 999 to recognise an invite result.
        startActivityForResult(intent, 999);
    }

    private void shareApp()
    {
        String message = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getSkytag());
        com.google.android.gms.plus.PlusShare.Builder intentBuilder = new com.google.android.gms.plus.PlusShare.Builder(this);
        // The call-to-action button and the content deep link both use the same
        // /invite_by/<skytag> path as the invite.
        intentBuilder.addCallToAction("JOIN_ME",
            Uri.parse(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)),
            "/invite_by/" + Core.getInstance().getSkytag());
        intentBuilder.setContentUrl(Uri.parse(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)));
        intentBuilder.setContentDeepLinkId("/invite_by/" + Core.getInstance().getSkytag(), null, null, null);
        intentBuilder.setText(message);
        // Request code 0 sends this result down the share branch of onActivityResult.
        startActivityForResult(intentBuilder.getIntent(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(999 == requestCode)
        {
            // An invite result is only printed to standard output; nothing is reported to Core.
            if(resultCode == RESULT_OK)
                System.out.println(">>>>>>>>>>>>> INVITE OK");
            else
                System.out.println(">>>>>>>>>>>>> INVITE FAIL");
            finish();
        }
        else
        {
            // RESULT_OK counts as shared and is reported to Core; a cancel stays silent; any other
            // code shows the failure toast.
            if(RESULT_OK == resultCode)
            {
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                Core.getInstance().requestAppShare();
            }
            else if(resultCode != RESULT_CANCELED)
            {
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setContentView(R.layout.activity_facebook_post);

        // A recreated screen waits for the result of what it launched before.
        if (savedInstanceState != null)
            return;

        // Any other or missing kind finishes at once without launching anything.
        String kind = intent.getStringExtra("kind");
        if("SHARE_APP".equals(kind))
            shareApp();
        else if("INVITE_USER".equals(kind))
            inviteUser(intent.getStringExtra("userId"));
        else
            finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
