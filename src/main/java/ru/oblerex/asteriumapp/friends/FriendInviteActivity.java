/*
 * Lets the user send a friendship request by typing a skytag. The invite button checks the length,
 * remembers the skytag as pending, locks the form and calls Core. The result comes back as a local
 * broadcast to InviteResultReceiver, which unlocks the form and shows a toast only when the
 * broadcast's skytag matches the pending one. After a success it also asks Core for the sent
 * friendship requests.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.umka.umkaapp.R;

public class FriendInviteActivity extends AppCompatActivity {

    private InviteResultReceiver receiver;

    private String pendingSkytag = null;

    /**
     * Locking the text field and button while the spinner shows stops a second request until a
     * result arrives.
     */
    public void showLoading(boolean flag) {
        findViewById(R.id.progress).setVisibility(flag ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.teSkytag).setEnabled(!flag);
        findViewById(R.id.btnInvite).setEnabled(!flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_friend_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String skytag = ((EditText) findViewById(R.id.teSkytag)).getText().toString();

                // Input shorter than 5 characters is rejected with a toast and sends nothing;
                // "abcd" fails and "abcde" passes. The text is not trimmed, so spaces count.
                if (skytag.length() < 5)
                    Toast.makeText(FriendInviteActivity.this, R.string.abc_toast_too_short_skytag, Toast.LENGTH_SHORT).show();
                else {
                    // Remembered so the receiver can tell its own result from broadcasts about
                    // requests sent elsewhere in the app.
                    pendingSkytag = skytag;

                    CoreUtils.hideKeyboard(FriendInviteActivity.this);

                    showLoading(true);

                    Core.getInstance().requestFriendship(pendingSkytag);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered while paused, so a result that comes meanwhile still ends
        // the loading.
        MyApp.unregisterLocalReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver each resume; the one of an earlier resume goes.
        MyApp.unregisterLocalReceiver(receiver);
        receiver = new InviteResultReceiver();

        IntentFilter inviteFilter = new IntentFilter();
        inviteFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT");
        inviteFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED");

        MyApp.registerLocalReceiver(receiver, inviteFilter);
    }

    private class InviteResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String skytag = intent.getStringExtra("skytag");

            switch (intent.getAction()) {
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_SENT":
                    // Any REQUEST_SENT broadcast unlocks the form and clears the field, even one
                    // for another skytag; only a matching one gets the toast.
                    showLoading(false);

                    ((EditText) findViewById(R.id.teSkytag)).getText().clear();

                    if (pendingSkytag != null && pendingSkytag.equals(skytag)) {
                        Toast.makeText(context, getString(R.string.abc_toast_friendship_invite_sent, pendingSkytag), Toast.LENGTH_SHORT).show();
                        // Cleared so a repeated broadcast for the same skytag shows no second
                        // toast.
                        pendingSkytag = null;

                        Core.getInstance().requestSentFriendshipRequests();
                    }
                    break;
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_FAILED":
                    showLoading(false);

                    // pendingSkytag is kept after a failure, so a later matching result still gets
                    // its toast.
                    if (pendingSkytag != null && pendingSkytag.equals(skytag)) {
                        // A missing error extra reads as 0 and gets the generic failure message.
                        int errorCode = intent.getIntExtra("error", 0);

                        // 9002: the user does not accept friendship requests
                        if (9002 == errorCode)
                            Toast.makeText(context, getString(R.string.abc_toast_user_disallow_friendship_requests, skytag), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, getString(R.string.abc_toast_friendship_request_send_failed, skytag), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
