package ru.oblerex.asteriumapp.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.c.i;
import com.facebook.c.k;
import com.facebook.d.b_2;
import com.facebook.f;
import com.facebook.h;
import com.facebook.j;
import com.facebook.n;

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
public class FacebookPostActivity extends c
{
    private f callbackManager;

    /**
     * userId is accepted but not used; the invite carries only the app link built from the skytag.
     */
    private void inviteUser(String userId)
    {
        // If encoding fails the skytag is left empty and the link is built without it.
        String encodedSkytag = "";
        try
        {
            encodedSkytag = URLEncoder.encode(Core.getInstance().getSkytag(), "UTF-8");
        }
        catch(UnsupportedEncodingException e) {}

        // The invite dialog is shown only when the check passes; otherwise a toast says the
        // Facebook app is required.
        if(com.facebook.d.c.a_2.d())
        {
            com.facebook.d.c.a_2.a(this, new com.facebook.d.b.a_2.a_3()
                .a(getString(R.string.abc_facebook_applink_url, encodedSkytag))
                .b(getString(R.string.abc_app_share_image))
                .a());
        }
        else
            Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_need_facebook_app_for_invites, Toast.LENGTH_SHORT).show();
    }

    private void shareApp()
    {
        String caption = getString(R.string.abc_app_share_message, Core.getInstance().getSkytag());

        com.facebook.d.a_2.a(new com.facebook.d.b.c.a_2()
            .a(Uri.parse(getString(R.string.abc_app_in_google_play)))
            .b(Uri.parse(getString(R.string.abc_app_share_image)))
            .a(caption)
            .a(),
            new h<b_2.a_2>()
            {
                @Override
                public void a()
                {
                }

                @Override
                public void a(b_2.a_2 result)
                {
                    Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_sharing_ok, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // Reported to Core only on a successful share; cancelling does nothing and
                    // leaves the screen open.
                    Core.getInstance().requestAppShare();
                }

                @Override
                public void a(j error)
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
        // The callback manager must see the result first, or the login callbacks registered in
        // onCreate never fire.
        callbackManager.a(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setContentView(R.layout.activity_facebook_post);

        // Runs before the callback manager and login manager are used below.
        n.a(getApplicationContext());

        callbackManager = f.a_2.a();
        // All work happens after login: this screen does nothing until permission is granted.
        i.a().a(callbackManager, new h<k>() {
            @Override
            public void a()
            {
                finish();
            }

            @Override
            public void a(k loginResult)
            {
                // An unknown or missing "kind" performs nothing and simply closes.
                String kind = intent.getStringExtra("kind");
                if("SHARE_APP".equals(kind))
                    shareApp();
                else if("INVITE_USER".equals(kind))
                    inviteUser(intent.getStringExtra("userId"));
                // finish() follows immediately after starting share or invite, so their callbacks
                // may run after the activity is finishing.
                finish();
            }

            @Override
            public void a(j exception)
            {
                Toast toast = Toast.makeText(MyApp.getAppContext(), R.string.abc_toast_app_share_fail, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                finish();
            }
        });

        // Request publish permission
        List<String> permissions = new ArrayList<String>();
        // Publish permission is requested every time the screen opens; the outcome drives the
        // callback above.
        permissions.add("publish_actions");
        i.a().b(this, permissions);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
