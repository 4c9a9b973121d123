/*
 * Hosts the friend screens as tabs in a ViewPager under a navigation drawer. The tabs are, in
 * order, the user's friends, one social-network tab chosen by the wire's social domain, incoming
 * requests, sent requests and the blacklist. The "tab" extra picks the start page, and the
 * "skytag" extra goes to the sent-requests tab. Tapping a friend opens a message dialog, and the
 * add-friend menu item opens FriendInviteActivity.
 */
package ru.oblerex.asteriumapp.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.DrawerMenu;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.umka.umkaapp.R;

public class FriendsActivity extends DrawerActivity implements FriendsFragment.FriendMenuListener {

    // GUI
    private ViewPager viewPager;

    /**
     * Always adds five pages, so indexes 0 to 4 match the values of the "tab" extra. "VK" picks
     * the VK tab and "Facebook" the Facebook tab; any other value, null included, gets the Google
     * Plus tab.
     */
    private void setupPages(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(FriendsFragment.newInstance(true),
                getString(R.string.abc_tab_my_friends));

        if ("VK".equals(Wire.getInstance().getSocialDomain()))
            adapter.addFragment(VkFriendsFragment.newInstance("", ""),
                    getString(R.string.abc_tab_vk_friends));
        else if ("Facebook".equals(Wire.getInstance().getSocialDomain()))
            adapter.addFragment(FacebookFriendsFragment.newInstance("", ""),
                    getString(R.string.abc_tab_facebook_friends));
        else
            adapter.addFragment(GooglePlusFriendsFragment.newInstance("", ""),
                    getString(R.string.abc_tab_google_plus));

        adapter.addFragment(FriendRequestsFragment.newInstance(),
                getString(R.string.anc_tab_friendship_requests));

        adapter.addFragment(FriendshipSentRequestsFragment.newInstance(getIntent().getStringExtra("skytag")),
                getString(R.string.abc_tab_sent_friendship_requests));

        adapter.addFragment(UserBlacklistFragment.newInstance(),
                getString(R.string.abc_tab_blacklist));

        viewPager.setAdapter(adapter);
    }

    @Override
    public void showFriendMenu(String skytag, View anchor) {
        // Friend rows in the tabs end here: the skytag opens a message dialog.
        CoreUtils.openMessageDialog(this, skytag);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise it finishes this screen and opens the map
        // rather than returning to the previous screen.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        }
        else {
            finish();
            CoreUtils.openMap(MyApp.getAppContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        setupPages(viewPager);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        // Values 0 to 4 open that page and anything else opens the first; a missing extra reads as
        // 0, and 7 also lands on page 0.
        switch (getIntent().getIntExtra("tab", 0)) {
            case 0:
                viewPager.setCurrentItem(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
            case 3:
                viewPager.setCurrentItem(3);
                break;
            case 4:
                viewPager.setCurrentItem(4);
                break;
            default:
                viewPager.setCurrentItem(0);
        }


        // The drawer is built after the layout and toolbar are in place.
        drawer = DrawerMenu.createDrawer(this, 4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_friends, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The drawer is cleared after super.onDestroy, once the activity is finishing.
        DrawerMenu.clearDrawer(this, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_friend) {
            startActivity(new Intent(this, FriendInviteActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The drawer's receiver is attached only while the activity is in the foreground; it pairs
        // with attachReceiver in onResume.
        DrawerMenu.detachReceiver(this, drawer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerMenu.attachReceiver(this, drawer);
    }
}
