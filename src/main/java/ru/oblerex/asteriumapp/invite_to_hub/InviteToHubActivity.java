/*
 * Hosts two tabs for inviting people into one hub: a friends list and a typed-skytag form.
 * onCreate reads the hub from the "hubInfo" extra before building the tabs, because the skytag tab
 * is created with it. When a friend is tapped, showFriendMenu sends an invite and records the
 * skytag in pendingSkytags. HubInviteReceiver, registered only between onResume and onPause,
 * removes that skytag and shows a toast once Core broadcasts a result. Each resume empties the
 * pending set, so results of sends made before a pause are no longer awaited.
 */
package ru.oblerex.asteriumapp.invite_to_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.friends.FriendsFragment;
import ru.umka.umkaapp.R;

public class InviteToHubActivity extends AppCompatActivity implements FriendsFragment.FriendMenuListener {

    private ViewPager       viewPager;
    private Group           hub;
    /**
     * Skytags invited from the friends tab whose result has not yet arrived; a skytag in here
     * cannot be sent again until its result clears it.
     */
    private Set<String>     pendingSkytags = new HashSet<>();

    /** Intent receivers */
    private HubInviteReceiver inviteReceiver;


    /**
     * Tab 0 is the friends list and tab 1 the skytag form; hub must already be set, since the
     * second tab is built with it.
     */
    private void setupTabs(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FriendsFragment.newInstance(false), getString(R.string.abc_tab_invite_from_friends));
        adapter.addFragment(SkytagInviteFragment.newInstance(hub), getString(R.string.abc_tab_invite_by_skytag));
        viewPager.setAdapter(adapter);
    }


    @Override
    public void showFriendMenu(String skytag, View btn) {
        // A repeated tap on the same friend while its invite is still pending does nothing, so at
        // most one request per skytag is outstanding.
        if (!pendingSkytags.contains(skytag)) {
            pendingSkytags.add(skytag);
            Core.getInstance().sendHubInvite(skytag, hub.id);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_to_hub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Callers must pass a Group under "hubInfo"; the title uses hub.name, and the tabs and
        // receiver use hub.id.
        hub = (Group) getIntent().getSerializableExtra("hubInfo");
        getSupportActionBar().setTitle(getString(R.string.title_activity_invite_to_hub, hub.name));

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupTabs(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(inviteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While paused the receiver is unregistered, so earlier results may have been missed;
        // clearing lets those skytags be invited again instead of staying blocked.
        pendingSkytags.clear();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("Oblerex.Core.HUB_INVITE_SENT");
        ifilter.addAction("Oblerex.Core.HUB_INVITE_SEND_FAILED");

        // A fresh receiver is made on each resume, and onPause unregisters it.
        inviteReceiver = new HubInviteReceiver();
        MyApp.registerLocalReceiver(inviteReceiver, ifilter);
    }

    private class HubInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "hubId" reads as 0 and so matches only a hub whose id is 0.
            long hubId = intent.getLongExtra("hubId", 0);
            if (hubId != hub.id) return;

            String skytag = intent.getStringExtra("skytag");
            // Only skytags sent from this activity's friends tab are handled; results of invites
            // typed in the skytag tab are left to that fragment.
            if (pendingSkytags.contains(skytag)) {
                switch (intent.getAction()) {
                    case "Oblerex.Core.HUB_INVITE_SENT":
                        pendingSkytags.remove(skytag);
                        Toast.makeText(context, getString(R.string.abc_toast_hub_invite_sent, skytag), Toast.LENGTH_SHORT).show();
                        break;
                    case "Oblerex.Core.HUB_INVITE_SEND_FAILED":
                        pendingSkytags.remove(skytag);
                        // A failure without an "error" extra reads as 0 and lands in the default
                        // branch, whose toast shows the code.
                        int error = intent.getIntExtra("error", 0);
                        // 9002 shows the rejected-offer message, 7001 and 8006 the already-invited
                        // message, and 7005 the user-limit message; any other code shows a generic
                        // failure message that includes the code.
                        switch (error) {
                            case 9002:
                                Toast.makeText(context, getString(R.string.abc_toast_user_reject_offer, skytag), Toast.LENGTH_SHORT).show();
                                break;
                            case 7001:
                            case 8006:
                                Toast.makeText(context, getString(R.string.abc_toast_hub_invite_already_sent, skytag), Toast.LENGTH_SHORT).show();
                                break;
                            case 7005:
                                Toast.makeText(context, R.string.abc_toast_hub_user_limit_reached, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(context, getString(R.string.abc_fail_to_accept_hub_invite, error), Toast.LENGTH_LONG).show();
                                break;
                        }
                        break;
                    case "Oblerex.Wire.CONNECTED":
                        pendingSkytags.clear();
                        break;

                }
            }
        } // end onReceive
    } // end inner class

}
