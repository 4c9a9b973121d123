/*
 * Screen for one hub. It reads the hub id from the intent and, once Core knows that hub, builds
 * five tabs in a ViewPager and puts the hub name in the toolbar. If Core does not know the hub at
 * creation, a local receiver builds the tabs on the first list update; it is registered in
 * onResume and removed in onPause. A HUB_DELETED broadcast for this id closes the screen with a
 * toast. The options menu shows owner actions or a leave action depending on hub.own, and delete
 * or leave each go through a confirmation dialog.
 */
package ru.oblerex.asteriumapp.hub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.DrawerMenu;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.FeatureVisibility;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.friends.FriendsFragment;
import ru.oblerex.asteriumapp.objects.ObjectListFragment;
import ru.oblerex.asteriumapp.hubs2.HubObjectsFragment;
import ru.oblerex.asteriumapp.userlist.UserListFragment;
import ru.oblerex.asteriumapp.outgoing.OutgoingInvitesFragment;
import ru.umka.umkaapp.R;

/**
 * Shows one hub by the "hubId" intent extra; while the hub is not yet known it waits for
 * OBJECT_LIST_UPDATED or HUB_LIST_ARRIVED to build the tabs.
 */
public class HubActivity extends DrawerActivity implements FriendsFragment.FriendMenuListener, ObjectListFragment.OnObjectSelectedListener {

    /**
     * Created anew on every onResume and unregistered in onPause, so it only hears broadcasts
     * while the screen is in the foreground.
     */
    private UpdateReceiver receiver;
    private Toolbar toolbar;

    private ViewPager pager;

    /**
     * Set by showHub; it keeps a later list broadcast from building the tabs a second time.
     */
    private boolean contentLoaded = false;

    /**
     * Read from the "hubId" extra in onCreate; it is 0 when the extra is missing.
     */
    private long hubId = 0;
    /**
     * Null until Core's hub map holds hubId. onPrepareOptionsMenu and onResume check for null,
     * while the menu actions and dialogs expect it set.
     */
    private Group hub;

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                case "Oblerex.Core.HUB_LIST_ARRIVED":
                    // The content is built only once, and only after the hub became known to Core.
                    if (!contentLoaded && Core.getInstance().getHubs().get(hubId) != null)
                        showHub();
                    break;
                case "Oblerex.Core.HUB_DELETED":
                    // This local shadows the field, so the comparison reaches the field through
                    // HubActivity.this. A broadcast for another hub is ignored.
                    long hubId = intent.getLongExtra("hubId", 0);
                    if (HubActivity.this.hubId == hubId)
                        closeDeletedHub();
                    break;
            }
        }
    }

    /**
     * The order of tabs fixes the indexes used by the "tab" extra: 0 messages, 1 own objects, 2
     * all objects, 3 users, 4 outgoing invites. Every fragment gets hub.id, so hub must be set
     * first.
     */
    private void setupTabs(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(HubFragment.newInstance(hub.id), getString(R.string.abc_tab_messages));

        adapter.addFragment(ObjectListFragment.newInstance(1, true, hub.id), getResources().getString(R.string.abc_tab_my_objects));
        adapter.addFragment(HubObjectsFragment.newInstance(hub.id), getString(R.string.abc_tab_all_objects));

        adapter.addFragment(UserListFragment.newInstance(hub.id), getString(R.string.abc_tab_users));
        adapter.addFragment(OutgoingInvitesFragment.newInstance(hub.id), getResources().getString(R.string.abc_tab_out_invites));

        viewPager.setAdapter(adapter);
    }

    /**
     * Needs hubId to be present in Core's map. It reads the hub from there, hides the loader, sets
     * the title and wires the tab strip to the pager.
     */
    private void showHub() {
        findViewById(R.id.loaderFrag).setVisibility(View.GONE);

        hub = Core.getInstance().getHubs().get(hubId);
        toolbar.setTitle(hub.name);

        pager = (ViewPager) findViewById(R.id.viewpager);
        setupTabs(pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        // Called after setupTabs, so the strip is filled from the adapter's page titles.
        tabLayout.setupWithViewPager(pager);

        // Each value from 0 to 4 selects the tab of that index, and anything else falls back to 0.
        // For example "tab"=3 opens the users tab, while a missing extra or "tab"=7 opens the
        // messages tab.
        int activeTabIndex = getIntent().getIntExtra("tab", 0);
        switch (activeTabIndex) {
            case 1:
                pager.setCurrentItem(1);
                break;
            case 4:
                pager.setCurrentItem(4);
                break;
            case 0:
                pager.setCurrentItem(0);
                break;
            case 2:
                pager.setCurrentItem(2);
                break;
            case 3:
                pager.setCurrentItem(3);
                break;
            default:
                pager.setCurrentItem(0);
                break;
        }

        contentLoaded = true;
    }

    /**
     * These three helpers hand the loaded hub to CoreUtils to open the matching screen, so hub
     * must be non-null when they run.
     */
    private void openHubSettings() {
        CoreUtils.openSetupHub(this, hub);
    }

    private void openInvite() {
        CoreUtils.openInviteToHub(this, hub);
    }

    private void openExtend() {
        CoreUtils.openHubExtension(this, hub);
    }

    /**
     * Deletes only after the user confirms. The positive button asks Core to delete the hub and
     * closes this screen at once, without waiting for HUB_DELETED.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.abc_confirmation_dialog_title)
                .setMessage(getString(R.string.abc_hub_deletion_confirmation, hub.name))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Core.getInstance().deleteHub(hub.id);
                        finish();
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

        // Above Honeycomb the themed alert icon attribute is applied and replaces the drawable set
        // above; older API levels keep that drawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        builder.show();
    }

    /**
     * Same dialog as confirmDelete, but the positive button leaves the hub through Core instead of
     * deleting it.
     */
    private void confirmLeave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.abc_confirmation_dialog_title)
                .setMessage(getString(R.string.abc_hub_leaving_confirmation, hub.name))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Core.getInstance().leaveHub(hub.id);
                        finish();
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        builder.show();
    }

    /**
     * Reached from a HUB_DELETED broadcast for this hub, or from onResume when Core reports the
     * hub removed.
     */
    private void closeDeletedHub() {
        Toast.makeText(this, R.string.abc_toast_hub_suddenly_deleted, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onObjectSelected(long objectId) {
        // Opens the map for the chosen object and finishes this screen, so backing out of the map
        // does not land here.
        CoreUtils.openMapForObject(getApplicationContext(), objectId);
        finish();
    }

    @Override
    public void showFriendMenu(String skytag, View view) {
        // Tapping your own entry does nothing; any other skytag opens a message dialog to that
        // user.
        if (!skytag.equals(Core.getInstance().getSkytag())) {
            CoreUtils.openMessageDialog(this, skytag);
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back closes the drawer instead of leaving.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = DrawerMenu.buildDrawer(false, this, -1);

        hubId = getIntent().getLongExtra("hubId", 0);
        hub = Core.getInstance().getHubs().get(hubId);

        // When Core does not know the hub yet, the loader stays visible and UpdateReceiver builds
        // the content later.
        if (hub != null) {
            showHub();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hub, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrawerMenu.clearDrawer(this, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the five hub actions counts as handled; any other item goes to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_leave_hub) {
            confirmLeave();
        } else if (id == R.id.action_delete_hub) {
            confirmDelete();
        } else if (id == R.id.action_hub_invite) {
            openInvite();
        } else if (id == R.id.action_extend_hub) {
            openExtend();
        } else if (id == R.id.action_setup_hub) {
            openHubSettings();
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers come off here, pairing with the registrations in onResume, so no
        // broadcast reaches a paused screen.
        DrawerMenu.detachReceiver(this, drawer);
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The owner sees invite, setup, delete and extend; everyone else sees only leave. While
        // hub is null the items keep the visibility the menu resource gives them.
        if(hub != null) {
            FeatureVisibility.updateMenuItemWithFlag(menu.findItem(R.id.action_hub_invite), hub.own);
            FeatureVisibility.updateMenuItemWithFlag(menu.findItem(R.id.action_setup_hub), hub.own);
            FeatureVisibility.updateMenuItemWithFlag(menu.findItem(R.id.action_delete_hub), hub.own);
            FeatureVisibility.updateMenuItemWithFlag(menu.findItem(R.id.action_extend_hub), hub.own);

            FeatureVisibility.updateMenuItemWithFlag(menu.findItem(R.id.action_leave_hub), !hub.own);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawerMenu.attachReceiver(this, drawer);
        // A fresh receiver per resume pairs with the unregister in onPause.
        receiver = new UpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        intentFilter.addAction("Oblerex.Core.HUB_LIST_ARRIVED");
        intentFilter.addAction("Oblerex.Core.HUB_DELETED");
        MyApp.registerLocalReceiver(receiver, intentFilter);

        // Checked on every resume because the hub may have been removed while the screen was
        // paused and its receiver was off.
        if (Core.getInstance().isHubRemoved(hubId)) {
            closeDeletedHub();
        } else if (hub != null) {
            // Re-reads the hub by id so a renamed hub shows its new name. If Core no longer has
            // it, the screen closes without a toast.
            hub = Core.getInstance().getHubs().get(hub.id);
            if (hub != null) {
                toolbar.setTitle(hub.name);
            } else {
                finish();
            }
        }
    }

}
