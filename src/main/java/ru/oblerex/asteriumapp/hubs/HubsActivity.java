/*
 * Hosts the hub screen: a toolbar, a navigation drawer and a tab pager whose first tab is the hub
 * list and whose second holds incoming invites. An int extra "tab" in the launching intent picks
 * the starting page. As the hub list's host, it turns a tapped hub into a call that opens that
 * hub, and Back either closes the drawer or leaves for the map. The drawer is created at the end
 * of onCreate, its receiver is attached in onResume and detached in onPause, and it is cleared in
 * onDestroy.
 */
package ru.oblerex.asteriumapp.hubs;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.DrawerMenu;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.incoming.IncomingInvitesFragment;
import ru.umka.umkaapp.R;

public class HubsActivity extends DrawerActivity
    implements HubListFragment.HubListFragmentListener
{
    private void setupPager(ViewPager viewPager) {

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // The order of adding sets the tab positions, with hubs at 0 and invites at 1, matching
        // the values of the "tab" extra.
        adapter.addFragment(new HubListFragment(), getResources().getString(R.string.abc_tab_hubs));
        adapter.addFragment(new IncomingInvitesFragment(), getResources().getString(R.string.abc_tab_invites));
        viewPager.setAdapter(adapter);
    }

    // ------------------------------------------------------------------------------------

    @Override
    public void onHubSelected(Group selectedHub) {
        // Uses the application context and passes 0 as the last argument, where the popup's
        // sharing action passes 1.
        CoreUtils.openHub(getApplicationContext(), selectedHub.id, 0);
    }

    // ------------------------------------------------------------------------------------

    private ViewPager pager;

    @Override
    public void onBackPressed() {
        // When the drawer is open, Back only closes the drawer. Otherwise the activity finishes
        // and the map is opened in its place.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            finish();
            CoreUtils.openMap(MyApp.getAppContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hubs);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupPager(pager);

        TabLayout tab = (TabLayout) findViewById(R.id.tablayout);
        tab.setupWithViewPager(pager);

        // A missing extra reads as 0, and any value other than 0 or 1 also falls back to the hub
        // list.
        switch (getIntent().getIntExtra("tab", 0)) {
            case 0:
                pager.setCurrentItem(0);
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                pager.setCurrentItem(0);
                break;
        }
        // drawer is inherited from DrawerActivity and must be set here, before onResume attaches
        // its receiver and before onBackPressed reads it.
        drawer = DrawerMenu.createDrawer(this, 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so this activity adds nothing of its own to
        // the options menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawer created in onCreate.
        DrawerMenu.clearDrawer(this, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The drawer's receiver is detached while the activity is paused and reattached in
        // onResume, so it only receives broadcasts while the activity is in front.
        DrawerMenu.detachReceiver(this, drawer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerMenu.attachReceiver(this, drawer);
    }
}
