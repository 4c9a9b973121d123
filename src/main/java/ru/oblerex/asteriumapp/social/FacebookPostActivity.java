/*
 * Performs one Facebook app share or friend invite, chosen by the launch intent's kind extra.
 * onCreate initializes the Facebook SDK, registers a login callback on a CallbackManager and
 * requests publish permission. onActivityResult forwards the login result to that manager, and on
 * a successful login the callback runs shareApp or inviteUser and then finishes. A cancelled or
 * failed login also finishes, so the screen lives only as long as one login round.
 */
package ru.oblerex.asteriumapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/*
Публикация приложения и приглашения через Facebook.
 */
public class FacebookPostActivity extends AppCompatActivity
{
    /**
     * Created in onCreate before the login request, so it already exists when onActivityResult
     * forwards the login result to it.
     */
    private CallbackManager callbackManager;

    private void inviteUser(String userId)
    {
        String encodedSkytag = "";
        try
        {
            // Encoded so the skytag can sit inside the app link URL; UTF-8 is a charset every Java
            // platform must support, so the catch is not expected to run.
            encodedSkytag = URLEncoder.encode(Core.getInstance().getSkytag(), "UTF-8");
        }
        catch(UnsupportedEncodingException e) {}

        // When the invite dialog cannot be shown, nothing is sent and only a short toast appears.
        if(AppInviteDialog.canShow())
        {
            // The app link resource is a format string that takes the encoded skytag as its
            // argument.
            AppInviteDialog.show(this, new AppInviteContent.Builder()
                .setApplinkUrl(getString(R.string.abc_facebook_applink_url, encodedSkytag))
                .setPreviewImageUrl(getString(R.string.abc_app_share_image))
                .build());
        }
        else
            Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_need_facebook_app_for_invites, Toast.LENGTH_SHORT).show();
    }

    private void shareApp()
    {
        String caption = getString(R.string.abc_app_share_message, Core.getInstance().getSkytag());

        // ShareApi posts through the Graph API with the logged-in user's token and without a
        // dialog, which is why onCreate asks for publish permission first.
        ShareApi.share(new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(getString(R.string.abc_app_in_google_play)))
            .setImageUrl(Uri.parse(getString(R.string.abc_app_share_image)))
            .setContentDescription(caption)
            .build(),
            new FacebookCallback<Sharer.Result>()
            {
                @Override
                public void onCancel()
                {
                }

                @Override
                public void onSuccess(Sharer.Result result)
                {
                    Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // Only a confirmed share is reported to Core through requestAppShare.
                    Core.getInstance().requestAppShare();
                }

                @Override
                public void onError(FacebookException error)
                {
                    Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    finish();
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarded to the CallbackManager so the LoginManager callback registered in onCreate
        // receives the login outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setContentView(R.layout.activity_facebook_post);

        // Initialized before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel()
            {
                finish();
            }

            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // Read from the captured launch intent; a missing or unknown kind does neither
                // action and simply finishes.
                String kind = intent.getStringExtra("kind");
                if("SHARE_APP".equals(kind))
                    shareApp();
                else if("INVITE_USER".equals(kind))
                    inviteUser(intent.getStringExtra("userId"));
                finish();
            }

            @Override
            public void onError(FacebookException exception)
            {
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                finish();
            }
        });

        // Request publish permission
        List<String> permissions = new ArrayList<String>();
        // publish_actions is the permission ShareApi needs to post on the user's behalf.
        permissions.add("publish_actions");
        LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
