/*
 * Builds and maintains the app's navigation drawer with the MaterialDrawer library. buildDrawer
 * installs the toolbar as the action bar and creates a drawer that starts with only the map entry.
 * It then appends the other entries, whose set depends on watch mode and the social domain, and
 * sends clicks to screens by each entry's numeric identifier. updateUserInfo, updateUserPhoto and
 * updateTrackerToggle refresh the header and the tracking switch. attachReceiver does one refresh,
 * then registers a DrawerReceiver that keeps the drawer current from broadcasts; the receiver is
 * kept in the drawer layout's tag, so detachReceiver or clearDrawer must be called with the same
 * drawer to unregister it.
 */
package ru.oblerex.asteriumapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;

import java.util.Date;

import ru.oblerex.asteriumapp.core.AccountInfo;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.FeatureVisibility;
import ru.oblerex.asteriumapp.core.AnswerListener;
import ru.oblerex.asteriumapp.social.SocialSharing;
import ru.oblerex.asteriumapp.track.TrackFormat;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.asteriumapp.wire.WireConstants;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.oblerex.tracker.ConnectionService;
import ru.oblerex.tracker.TrackerController;
import ru.umka.umkaapp.R;

public class DrawerMenu {

    /**
     * Process-wide cache, loaded from assets on the first buildDrawer call and reused after that.
     * It is applied only to the header's social-domain label; the menu entries use Core's typeface
     * instead.
     */
    private static Typeface typeface = null;

    /**
     * Always creates the hamburger toggle. selectedItem is the identifier of the entry for the
     * calling screen; it controls the highlight and suppresses reopening that screen.
     */
    public static com.mikepenz.materialdrawer.Drawer createDrawer(AppCompatActivity activity, int selectedItem) {
        return buildDrawer(true, activity, selectedItem);
    }

    /**
     * The flag sets three things together: the toggle, its animation and the header divider. The
     * activity's layout must contain R.id.toolbar.
     */
    public static com.mikepenz.materialdrawer.Drawer buildDrawer(boolean createActionBarDrawerToggle, final AppCompatActivity activity, final int selectedItem) {

        if (typeface == null) typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Grands.ttf");

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // setSupportActionBar has to run before getSupportActionBar, which would otherwise return
        // null here and fail on the next call.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Typeface coreTypeface = Core.getInstance().getTypeface();

        // The builder gets only the map entry; everything else is appended after build(), so the
        // order of the addItems calls below is the menu order. The identifiers given to entries
        // are the keys used by the click switch, updateBadge and getDrawerItem(3).
        final com.mikepenz.materialdrawer.Drawer result = new com.mikepenz.materialdrawer.DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withCloseOnClick(true)
                .withHeader(R.layout.nav_header)
                .withActionBarDrawerToggle(createActionBarDrawerToggle)
                .withActionBarDrawerToggleAnimated(createActionBarDrawerToggle)
                .withHeaderDivider(createActionBarDrawerToggle)
                .addDrawerItems(
                        new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(1).withIcon(R.mipmap.ic_map).withName(activity.getString(R.string.abc_nav_map))
                )
                .withOnDrawerListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        CoreUtils.onDrawerOpened(activity);
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }
                })
                .build();

        // Watch builds get no friends, hubs, tracking switch or send-coordinates entries. For that
        // reason updateTrackerToggle and showTrackerItem repeat this check before looking up
        // identifier 3.
        if (!Utils.isWatch()) {
            // The badge helpers return null for a zero count and the count as text otherwise. For
            // example, 0 requests gives null and 3 gives "3".
            result.addItems(
                    new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(4).withIcon(R.mipmap.ic_groups).withName(activity.getString(R.string.abc_nav_friends)).withBadge(getFriendBadge()),
                    new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(2).withIcon(R.mipmap.ic_hub).withName(activity.getString(R.string.abc_nav_hubs)).withBadge(getHubBadge())
            );
            result.addItems(
                    new SwitchDrawerItem().withTypeface(coreTypeface).withIdentifier(3).withIcon(R.mipmap.ic_crosshair).withName(activity.getString(R.string.abc_myself_tracking)).withEnabled(true).withOnCheckedChangeListener(new com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(com.mikepenz.materialdrawer.model.interfaces.IDrawerItem iDrawerItem, CompoundButton buttonView, boolean isChecked) {
                            // When switched on, checkPermissions either enables tracking and
                            // returns true, or starts a prompt and returns false. On false, both
                            // the drawer model and the visible button are reset so they agree, and
                            // the user has to toggle again once the prompt is resolved. Switching
                            // off disables tracking directly, with no checks.
                            if (isChecked) {
                                if (!checkPermissions(activity)) {
                                    ((SwitchDrawerItem) iDrawerItem).withChecked(false);
                                    buttonView.setChecked(false);
                                }
                            } else {
                                TrackerController.disableTracking(activity.getApplicationContext());
                            }
                        }
                    })
            );
            result.addItems(
                    new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(10).withIcon(R.mipmap.ic_envelope).withName(activity.getString(R.string.abc_send_coordinates))
            );
        }

        // The share entry is added for any social domain other than NONE. The invite entry is
        // added only for the two domain values listed in the switch; any other value adds nothing
        // more.
        if (WireConstants.NONE != Wire.getInstance().getSocialDomain()) {
            result.addItems(
                    new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(6).withIcon(R.mipmap.ic_horn).withName(activity.getString(R.string.abc_nav_share_app))
            );

            switch (Wire.getInstance().getSocialDomain()) {
                case "Google":
                case "Facebook":
                    result.addItems(
                            new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(7).withIcon(R.mipmap.ic_share).withName(activity.getString(R.string.abc_nav_invite_friends_to_app))
                    );

                    break;
            }
        }

        // These entries appear on every device. Help is inserted after the divider only off watch,
        // so About, the second divider and Logout always come last.
        result.addItems(
                new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(11).withIcon(R.mipmap.ic_objlist).withName(R.string.abc_my_trackers),
                new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(12).withIcon(R.mipmap.ic_plus).withName(R.string.abc_nav_add_device),
                new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(9).withIcon(R.mipmap.ic_settings).withName(activity.getString(R.string.abc_nav_settings)),
                new DividerDrawerItem()
        );

        if (!Utils.isWatch()) {
            result.addItems(
                    new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(8).withIcon(R.mipmap.ic_help).withName(activity.getString(R.string.abc_nav_help))
            );
        }

        result.addItems(
                new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(0).withIcon(R.mipmap.ic_about).withName(activity.getString(R.string.abc_nav_about)),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withTypeface(coreTypeface).withIdentifier(5).withIcon(R.mipmap.ic_logout).withName(activity.getString(R.string.abc_menu_logout))
        );

        // The switch's first state comes from whether the tracking service is running. On a watch
        // this call does nothing, because the switch does not exist.
        updateTrackerToggle(activity.getApplicationContext(), result, CoreUtils.isTrackingServiceRunning(activity.getApplicationContext()));

        result.setOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                // Identifiers are stored as long and narrowed here. Entries guarded by
                // selectedItem do nothing when the user taps the screen they are already on. Map,
                // hubs and friends finish the current activity before opening the target from the
                // application context.
                switch ((int) drawerItem.getIdentifier()) {
                    case 0:
                        if (selectedItem != 0) {
                            Intent intent = new Intent(activity.getApplicationContext(), AboutActivityNew.class);
                            activity.startActivity(intent);
                        }
                        break;
                    case 1:
                        if (selectedItem != 1) {
                            activity.finish();
                            CoreUtils.openMap(MyApp.getAppContext());
                        }
                        break;
                    case 2:
                        if (selectedItem != 2) {
                            activity.finish();
                            // The hubs screen opens on tab 1 when incoming invites are pending,
                            // and on tab 0 otherwise. For example, 2 invites gives tab 1 and 0
                            // invites gives tab 0.
                            CoreUtils.openHubs(MyApp.getAppContext(), Core.getInstance().getIncomingInviteCount() > 0 ? 1 : 0);
                        }
                        break;
                    case 4:
                        if (selectedItem != 4) {
                            activity.finish();
                            // The friends screen opens on tab 2 when friendship requests are
                            // pending, and on tab 0 otherwise.
                            CoreUtils.openFriendsTab(MyApp.getAppContext(), Core.getInstance().getFriendRequestCount() > 0 ? 2 : 0);
                        }
                        break;
                    case 5:
                        // Logout runs first, then the current activity is closed.
                        CoreUtils.logout(activity.getApplicationContext(), true);
                        activity.finish();
                        break;
                    case 6:
                        CoreUtils.confirmAppSharing(activity);
                        break;
                    case 7:
                        SocialSharing.inviteFriend();
                        break;
                    case 8:
                        // Help clears the hint-shown flag. On the map screen (selectedItem 1), the
                        // layout's hintLayout is shown in place, so that screen must contain it.
                        // From any other screen, the activity finishes and the map opens with the
                        // flag already cleared.
                        Prefs.getInstance().setHintShown(false);

                        if (selectedItem == 1) {
                            View hint = activity.findViewById(R.id.hintLayout);
                            hint.setVisibility(View.VISIBLE);
                        } else {
                            activity.finish();
                            CoreUtils.openMap(MyApp.getAppContext());
                        }
                        break;
                    case 9:
                        Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
                        activity.startActivity(intent);
                        break;
                    case 10:
                        // Sending coordinates always goes through the location permission check
                        // first.
                        CoreUtils.checkLocationPermission(activity, true, null);
                        break;
                    case 11:
                        if (selectedItem != 11) {
                            CoreUtils.openMyTrackers(activity);
                        }
                        break;
                    case 12:
                        CoreUtils.openAddTracker(activity, false);
                        break;
                    case 999:
                        Wire.getInstance().disconnect();
                        TrackerController.disableTracking(activity.getApplicationContext());

                        break;
                }
                // Resets the highlight to the current screen without firing the listener (false).
                // Entries that open another activity or dialog would otherwise leave their own row
                // highlighted. Returning false does not consume the click, so the drawer's
                // close-on-click still applies.
                result.setSelection(selectedItem, false);
                return false;
            }
        });

        // The initial highlight. If no entry has this identifier, nothing is selected.
        result.setSelection(selectedItem, false);

        // The label draws a glyph in the asset typeface cached above, on top of a per-network
        // background.
        final TextView lbSocialDomain = (TextView)result.getHeader().findViewById(R.id.lbSocialDomain);
        lbSocialDomain.setTypeface(typeface);

        String domain = Wire.getInstance().getSocialDomain();

        // The label is hidden when there is no social domain. A domain value that the switch below
        // does not match leaves the label visible, with the text and background from the layout.
        if (WireConstants.NONE == domain) {
            lbSocialDomain.setVisibility(View.GONE);
        } else {
            lbSocialDomain.setVisibility(View.VISIBLE);

            // glyph from the icon font plus the network's background
            switch (domain) {
                case "Google":
                    lbSocialDomain.setText("\ue01b");
                    lbSocialDomain.setBackgroundResource(R.drawable.social_back_google);
                    break;
                case "VK":
                    lbSocialDomain.setText("\ue003");
                    lbSocialDomain.setBackgroundResource(R.drawable.social_back_vk);
                    break;
                case "Facebook":
                    lbSocialDomain.setText("\ue021");
                    lbSocialDomain.setBackgroundResource(R.drawable.social_back_facebook);
                    break;
            }
        }

        // The coins button opens the account screen. Its visibility is decided later by
        // updateUserInfo.
        result.getHeader().findViewById(R.id.btnBuyCoins).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoreUtils.openAccount(activity);
                    }
                }
        );

        // FeatureVisibility decides whether the change-skytag button is shown. The click opens
        // ChangeSkytagActivity with edit set to true.
        View skytagBtn = result.getHeader().findViewById(R.id.btnChangeSkytag);
        FeatureVisibility.updateViewVisibility(skytagBtn);
        skytagBtn.findViewById(R.id.btnChangeSkytag).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ChangeSkytagActivity.class);
                        intent.putExtra("edit", true);
                        activity.startActivity(intent);
                    }
                }
        );

        // Opens the premium purchase screen.
        result.getHeader().findViewById(R.id.btnGoPremium).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoreUtils.openPremium(activity);
                    }
                }
        );

        return result;
    }

    /**
     * Shows Core's cached profile photo, or the default picture while none is loaded. It runs on
     * attach and again when the photo-loaded broadcast arrives.
     */
    public static void updateUserPhoto(Context context, com.mikepenz.materialdrawer.Drawer drawer) {
        ImageView imgPhoto = (ImageView)drawer.getHeader().findViewById(R.id.imgPhoto);
        Bitmap profilePhoto = Core.getInstance().getProfilePhoto();

        if (profilePhoto == null) {
            imgPhoto.setImageResource(R.drawable.ic_default_userpic);
        } else {
            imgPhoto.setImageBitmap(profilePhoto);
        }
    }

    /**
     * A null skytag means the user has none yet. In that case the name comes from Wire and the
     * skytag line shows the prompt string. Otherwise the name is the part before the first '#':
     * "alex#1234" gives "alex", a skytag without '#' is used whole, and "#12" gives an empty name.
     */
    public static void updateUserInfo(Context context, com.mikepenz.materialdrawer.Drawer drawer, String skytag, AccountInfo balance) {
        String userName;

        if (skytag == null) {
            userName = Wire.getInstance().getUserName();
            skytag = context.getString(R.string.abc_choose_your_skytag);
        } else {
            userName = skytag.split("#")[0];
        }

        ((TextView)drawer.getHeader().findViewById(R.id.lbUsername)).setText(userName);
        ((TextView)drawer.getHeader().findViewById(R.id.lbUserSkytag)).setText(skytag);

        // Balance and premium widgets are updated only off watch.
        if (!Utils.isWatch()) {
            View coinsBtn = drawer.getHeader().findViewById(R.id.btnBuyCoins);
            TextView coinsView = (TextView) drawer.getHeader().findViewById(R.id.lbUserBalance);

            // The coins button is shown only when a balance exists and Core's "BILLING" check
            // returns true. INVISIBLE hides it but keeps its space in the header.
            if (balance != null && Core.getInstance().isBlocked("BILLING")) {
                coinsBtn.setVisibility(View.VISIBLE);

                String value = CoreUtils.formatBalance(context, balance);

                ((TextView) drawer.getHeader().findViewById(R.id.lbUserBalance)).setText(value);
            } else {
                coinsBtn.setVisibility(View.INVISIBLE);
            }

            // Premium users see the premium label and no get-premium button. Others get the
            // button, and GONE removes the label's counterpart from the layout while INVISIBLE
            // keeps the label's space.
            boolean premium = Core.getInstance().isPremium();

            drawer.getHeader().findViewById(R.id.lbPremium).setVisibility(premium ? View.VISIBLE : View.INVISIBLE);
            drawer.getHeader().findViewById(R.id.btnGetPremium).setVisibility(premium ? View.GONE : View.VISIBLE);

            ((ImageView) drawer.getHeader().findViewById(R.id.imgStar)).setImageResource(premium ? R.mipmap.ic_star_prem : R.mipmap.ic_star_gray_prem);

            if (premium) {
                // The whole days from now until the premium end date. The long is narrowed to int
                // only to pick the plural form, and the long itself is passed as the format
                // argument. For non-premium users, lbPremiumUntil keeps whatever text it had
                // before.
                long days = Utils.daysBetween(new Date(), Core.getInstance().getPremiumUntil());
                ((TextView) drawer.getHeader().findViewById(R.id.lbPremiumUntil)).setText(context.getString(R.string.abc_premium_until, TrackFormat.formatDate(context, Core.getInstance().getPremiumUntil()),
                        context.getResources().getQuantityString(R.plurals.days, (int) days, days)));
            }
        }
    }

    /**
     * Updates the switch only when its state differs, so repeated broadcasts with the same state
     * cause no redraw. Casting identifier 3 to SwitchDrawerItem relies on the same isWatch check
     * that buildDrawer uses to add it.
     */
    public static void updateTrackerToggle(Context context, com.mikepenz.materialdrawer.Drawer drawer, boolean trackingEnabled) {
        if (!Utils.isWatch()) {
            SwitchDrawerItem item = (SwitchDrawerItem) drawer.getDrawerItem(3);

            if (item.isChecked() != trackingEnabled) {
                item.withChecked(trackingEnabled);

                drawer.updateItem(item);
            }
        }
    }

    /**
     * One instance is created per attachReceiver call. It is bound to a single drawer and
     * refreshes only that drawer.
     */
    public static class DrawerReceiver extends BroadcastReceiver {
        final com.mikepenz.materialdrawer.Drawer drawer;

        public DrawerReceiver(com.mikepenz.materialdrawer.Drawer drawer) {
            this.drawer = drawer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action in attachReceiver's filter has a case here. Most cases reread Core's
            // current state instead of trusting the intent's data.
            switch (intent.getAction()) {
                case "Oblerex.Wire.CONNECTED":
                    // The extra may be absent, in which case the header shows the choose-skytag
                    // prompt.
                    String skytag = intent.getStringExtra("skytag");
                    updateUserInfo(context, drawer, skytag, Core.getInstance().getFirstBalance());
                    break;
                case "Oblerex.Core.BALANCE_CHANGED":
                    AccountInfo accountInfo = (AccountInfo)intent.getSerializableExtra("account");
                    updateUserInfo(context, drawer, Core.getInstance().getSkytag(), Core.getInstance().getFirstBalance());

                    // The amount defaults to 0 when the extra is missing. The toast appears only
                    // when the shift is at least 10000 in raw units: a shift of 9999 shows
                    // nothing, and 10000 shows the formatted amount.
                    long balanceShift = intent.getLongExtra("balanceShift", 0);

                    if (balanceShift >= 10000) {
                        Toast.makeText(MyApp.getAppContext(), context.getString(R.string.abc_toast_balance_filled,
                                CoreUtils.formatCoinsAmount(context, balanceShift)), Toast.LENGTH_LONG).show();
                    }
                    break;
                case "Oblerex.Core.SKYTAG_CHANGED":
                    skytag = intent.getStringExtra("newSkytag");
                    updateUserInfo(context, drawer, skytag, Core.getInstance().getFirstBalance());
                    break;
                case "Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE":
                    // The state defaults to false when the extra is missing. A failed
                    // authentication clears the stored tracker password, so the next attempt to
                    // switch on goes through the registration branch in checkPermissions.
                    boolean enabled = intent.getBooleanExtra("enabled", false);

                    updateTrackerToggle(context, drawer, enabled);

                    if (intent.getBooleanExtra("authFailed", false)) {
                        Prefs.getInstance().setTrackerPassword(null);
                    }
                    break;
                case "Oblerex.Core.NEW_HUB_INVITATION":
                case "Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED":
                case "Oblerex.Core.INCOMING_HUB_INVITE_DECLINED":
                case "Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED":
                    // Badges are recomputed from Core's counts, so a count that returns to zero
                    // clears the badge.
                    drawer.updateBadge(2, new StringHolder(getHubBadge()));
                    break;
                case "Oblerex.Core.NEW_FRIENDSHIP_REQUEST":
                case "Oblerex.Core.USER_FRIENDSHIP_ACCEPTED":
                case "Oblerex.Core.USER_FRIENDSHIP_DECLINED":
                case "Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED":
                case "Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED":
                    drawer.updateBadge(4, new StringHolder(getFriendBadge()));
                    break;
                case "Oblerex.Core.MY_PROFILE_PHOTO_LOADED":
                    updateUserPhoto(context, drawer);
                    break;
                case "Oblerex.Core.PREMIUM_PURCHASED":
                    updateUserInfo(context, drawer, Core.getInstance().getSkytag(), Core.getInstance().getFirstBalance());
                    break;
            }
        }
    }

    /**
     * Prerequisites are checked in a fixed order: phone state, fine location, location provider,
     * then the stored tracker password. The first unmet one starts its prompt and returns false.
     * Tracking is enabled, and true returned, only after all of them pass. Request codes 103 and
     * 105 reach the activity's permission-result callback.
     */
    public static boolean checkPermissions(final AppCompatActivity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog comes first; declining it
            // requests nothing. Otherwise the system request is made directly.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                CoreUtils.showConfirmDialog(activity, activity.getString(R.string.abc_perm_phone_state_needed), new AnswerListener() {
                    @Override
                    public void onAnswer(boolean success) {
                        if (success) {
                            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
                        }
                    }
                });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 103);
            }

            return false;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                CoreUtils.showConfirmDialog(activity, activity.getString(R.string.abc_perm_location_required), new AnswerListener() {
                    @Override
                    public void onAnswer(boolean success) {
                        if (success) {
                            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
                        }
                    }
                });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
            }

            return false;
        }

        // With location off, the GPS dialog is shown and the check stops. With network-only
        // location, a warning toast appears but tracking can still be enabled. Other provider
        // values pass silently.
        switch (Utils.getLocationProvider(activity)) {
            case OFF:
                Utils.showGpsDisabledDialog(activity);
                return false;
            case NET:
                Toast.makeText(activity, R.string.abc_toast_gps_accuracy_lowered_in_settings, Toast.LENGTH_LONG).show();
                break;
        }

        // Without a stored tracker password, tracking never starts here. Either a no-permission
        // toast appears, when Core's "REGISTER_SOFT_TRACKER" check is false, or the registration
        // screen opens in a new task.
        if (Prefs.getInstance().getTrackerPassword() == null) {
            if (!Core.getInstance().isBlocked("REGISTER_SOFT_TRACKER")) {
                Toast.makeText(activity, R.string.abc_toast_no_permission, Toast.LENGTH_SHORT).show();
                return false;
            }

            Intent intent = new Intent(activity.getApplicationContext(), RegisterSoftTrackerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            return false;
        }

        TrackerController.enableTracking(activity.getApplicationContext());

        return true;
    }

    /**
     * The header and switch are filled before listening, so they are current even if no broadcast
     * arrives. The switch state here comes from TrackerController.isBound, while buildDrawer uses
     * the running-service check.
     */
    public static void attachReceiver(AppCompatActivity activity, com.mikepenz.materialdrawer.Drawer drawer) {
        updateUserInfo(activity, drawer, Core.getInstance().getSkytag(), Core.getInstance().getFirstBalance());
        updateUserPhoto(activity, drawer);
        updateTrackerToggle(activity, drawer, TrackerController.isBound(activity.getApplicationContext()));

        DrawerReceiver receiver = new DrawerReceiver(drawer);

        // This list and the cases in onReceive have to stay in step. An action added here without
        // a case is ignored, and a case without an action here never runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Wire.CONNECTED");
        intentFilter.addAction("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
        intentFilter.addAction("Oblerex.Core.NEW_HUB_INVITATION");
        intentFilter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
        intentFilter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED");
        intentFilter.addAction("Oblerex.Core.SKYTAG_CHANGED");
        intentFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUEST_COUNT_ARRIVED");
        intentFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_REQUESTS_ARRIVED");
        intentFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_ACCEPTED");
        intentFilter.addAction("Oblerex.Core.USER_FRIENDSHIP_DECLINED");
        intentFilter.addAction("Oblerex.Core.NEW_FRIENDSHIP_REQUEST");
        intentFilter.addAction("Oblerex.Core.MY_PROFILE_PHOTO_LOADED");
        intentFilter.addAction("Oblerex.Core.BALANCE_CHANGED");
        intentFilter.addAction("Oblerex.Core.PREMIUM_PURCHASED");
        intentFilter.addAction("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");
        // The same receiver is registered twice: once for in-app local broadcasts, and once with
        // the application context for system-wide broadcasts, which only senders holding
        // ConnectionService.STATE_PERMISSION can deliver.
        MyApp.registerLocalReceiver(receiver, intentFilter);
        MyApp.getAppContext().registerReceiver(receiver, intentFilter, ConnectionService.STATE_PERMISSION, null);
        // The tag is the only reference detachReceiver has to this receiver. Attaching again
        // without detaching replaces it.
        drawer.getDrawerLayout().setTag(receiver);
    }

    /**
     * Unlike updateTrackerToggle, this always marks the switch checked and redraws it, without
     * comparing states. It only changes the display and does not start tracking.
     */
    public static void showTrackerItem(com.mikepenz.materialdrawer.Drawer drawer) {
        if (!Utils.isWatch()) {
            SwitchDrawerItem trackerItem = (SwitchDrawerItem) drawer.getDrawerItem(3);

            trackerItem.withChecked(true);

            drawer.updateItem(trackerItem);
        }
    }

    /**
     * A null tag means nothing is attached, and then the call only clears the tag. Otherwise the
     * receiver is unregistered from both places it was registered in attachReceiver.
     */
    public static void detachReceiver(AppCompatActivity activity, com.mikepenz.materialdrawer.Drawer drawer) {
        DrawerReceiver receiver = (DrawerReceiver)drawer.getDrawerLayout().getTag();

        if (receiver != null) {
            MyApp.unregisterLocalReceiver(receiver);
            MyApp.getAppContext().unregisterReceiver(receiver);
        }

        drawer.getDrawerLayout().setTag(null);
    }

    /**
     * Returns null for no invites, otherwise the count as a decimal string.
     */
    private static String getHubBadge() {
        long inv = Core.getInstance().getIncomingInviteCount();

        return 0L == inv ? null : ("" + inv);
    }

    /**
     * Same rule for friendship requests: null at zero, otherwise the count as text.
     */
    private static String getFriendBadge() {
        long req = Core.getInstance().getFriendRequestCount();

        return 0L == req ? null : ("" + req);
    }

    /**
     * The receiver is unregistered before the slider's child views are removed, so no broadcast
     * can update views that are being discarded.
     */
    public static void clearDrawer(AppCompatActivity activity, com.mikepenz.materialdrawer.Drawer drawer) {
        detachReceiver(activity, drawer);
        drawer.getSlider().removeAllViews();
    }
}
