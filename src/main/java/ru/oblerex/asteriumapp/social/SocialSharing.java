/*
 * Static helpers that share the app or invite friends on whichever social network Wire reports as
 * the login domain. shareApp and inviteFriend read that domain and dispatch on it. VK posts are
 * made directly through the VK SDK from here. Facebook and Google start FacebookPostActivity or
 * GooglePostActivity with a kind extra, launched from the application context. sendVkInvite sends
 * a VK private message to one user id, and openGoogleLauncher starts the launcher entry of the
 * Google Play services package.
 */
package ru.oblerex.asteriumapp.social;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.umka.umkaapp.R;

/*
Упрощалка для шаринга приложения на стены соцсетей
 */
public class SocialSharing
{
    public static void shareApp()
    {
        // A domain other than VK, Facebook or Google matches no case in the switch, so nothing
        // happens.
        String loginType = Wire.getInstance().getSocialDomain();

        if(WireConstants.NONE == loginType)
            return;

        switch(loginType)
        {
            case "VK":
                shareAppOnVk();
                break;
            case "Facebook":
                startFacebookShare();
                break;
            case "Google":
                startGoogleShare();
                break;
        }
    }

    public static void inviteFriend()
    {
        String loginType = Wire.getInstance().getSocialDomain();

        if(WireConstants.NONE == loginType)
            return;

        // A VK domain does nothing here; sendVkInvite is the separate VK path and takes a target
        // user id.
        switch(loginType)
        {
            case "Facebook":
                startFacebookInvite();
                break;
            case "Google":
                startGoogleInvite();
                break;
        }
    }

    public static void startGoogleInvite()
    {
        Intent intent = new Intent(MyApp.getAppContext(), GooglePostActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The target activity's onCreate reads kind to choose the invite over the share.
        intent.putExtra("kind", "INVITE_USER");
        MyApp.getAppContext().startActivity(intent);
    }

    public static void startFacebookInvite()
    {
        Intent intent = new Intent(MyApp.getAppContext(), FacebookPostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("kind", "INVITE_USER");
        MyApp.getAppContext().startActivity(intent);
    }

    private static void startFacebookShare()
    {
        Intent intent = new Intent(MyApp.getAppContext(), FacebookPostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("kind", "SHARE_APP");
        MyApp.getAppContext().startActivity(intent);
    }

    private static void startGoogleShare()
    {
        Intent intent = new Intent(MyApp.getAppContext(), GooglePostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("kind", "SHARE_APP");
        MyApp.getAppContext().startActivity(intent);
    }

    private static void shareAppOnVk()
    {
        // The same skytag-formatted share message is used by the Facebook and Google share paths
        // and by sendVkInvite.
        String caption = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getSkytag());

        // attachments is passed as one comma-separated string: the VK image resource followed by
        // the store link.
        VKApi.wall()
            .post(VKParameters.from("message", caption, "attachments",
                MyApp.getAppContext().getString(R.string.abc_app_share_vk_image)
                + ","
                + MyApp.getAppContext().getString(R.string.abc_app_in_google_play)
                )
        ).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error)
            {
                super.onError(error);
                System.out.println(">>>>> APP SHARE FAIL: " + error.errorMessage);
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                // Only a completed VK post is reported to Core, matching the success paths of the
                // other networks.
                Core.getInstance().requestAppShare();
            }
        });
    }

    public static void sendVkInvite(String userId, final String userName)
    {
        // The store link is appended to the message text and is also attached as a link below.
        String message = MyApp.getAppContext().getString(R.string.abc_app_share_message, Core.getInstance().getSkytag())
            + "\n" + MyApp.getAppContext().getString(R.string.abc_app_in_google_play);

        VKAttachments attachments = new VKAttachments();
        attachments.add(new VKApiPhoto(MyApp.getAppContext().getString(R.string.abc_app_share_vk_image)));
        attachments.add(new VKApiLink(MyApp.getAppContext().getString(R.string.abc_app_in_google_play)));

        // Sent as a raw messages.send call; userName is not part of the request and is used only
        // in the toasts.
        VKRequest request = new VKRequest(
            "messages.send",
            VKParameters.from("user_id", userId, "attachments", attachments, "message", message)
        );

        request.executeWithListener(new VKRequest.VKRequestListener()
        {
            @Override
            public void onError(VKError error)
            {
                super.onError(error);
                System.out.println(">>>>> INVITE SEND FAIL: " + error);
                // userName is final so these listener callbacks can name the recipient in the
                // toast.
                Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.abc_toast_app_invite_failed_to, userName),
                    Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete(VKResponse response)
            {
                super.onComplete(response);
                Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.abc_toast_app_invite_sent_to, userName),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes an Activity rather than using the application context, so no NEW_TASK flag is added.
     */
    public static void openGoogleLauncher(Activity activity)
    {
        Intent launchIntent = new Intent();
        // An intent with only a package and the launcher category resolves to that package's
        // launcher activity; if nothing matches, startActivity throws ActivityNotFoundException.
        launchIntent.setPackage("com.google.android.gms");
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.startActivity(launchIntent);
    }
}
