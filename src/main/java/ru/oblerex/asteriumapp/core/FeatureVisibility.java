/*
 * Shows or hides menu items and views by looking up their id in a static table that is filled once
 * when the class loads. Ids absent from the table are always treated as enabled. Registered ids
 * defer to Core, using their feature name.
 */
package ru.oblerex.asteriumapp.core;

import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ru.umka.umkaapp.R;

// Maps menu item and view ids to the feature that decides whether they are shown.
public class FeatureVisibility {
    /**
     * Keyed by Long, so int resource ids are widened and boxed as Long on both put and get;
     * several ids may share one feature name.
     */
    private static final Map<Long, String> featureNames = new HashMap<Long, String>();

    static {
        registerFeature(R.id.group_create, "HUB_CREATE");
        registerFeature(R.id.group_create_large, "HUB_CREATE");
        registerFeature(R.id.group_leave, "HUB_LEAVE");
        registerFeature(R.id.group_delite, "HUB_DELETE");
        registerFeature(R.id.group_invite_new_members, "HUB_INVITE_USER");

        registerFeature(R.id.tab_messages, "MESSAGING");

        registerFeature(R.id.contactsTab, "FRIENDS");
        registerFeature(R.id.requestsBtn, "FRIENDS");
        registerFeature(R.id.inviteFriend, "FRIENDS");
        registerFeature(R.id.contactsMenu, "FRIENDS");

        registerFeature(R.id.group_items, "SKYTAG_CHANGE");

        registerFeature(R.id.billing_menu, "BILLING");

        registerFeature(R.id.createGeozone, "GEOZONES");

        registerFeature(R.id.hub_alerts, "ALERTS");
    }

    private static void registerFeature(long viewId, String featureName) {
        featureNames.put(viewId, featureName);
    }

    public static void updateMenuItem(MenuItem menu) {
        if (menu != null) {
            menu.setVisible(isFeatureEnabled(menu.getItemId()));
        }
    }

    /**
     * Visible only when both the feature check and the caller's flag are true; a null item is
     * ignored.
     */
    public static void updateMenuItemWithFlag(MenuItem menu, boolean flag) {
        if (menu != null) {
            menu.setVisible(isFeatureEnabled(menu.getItemId()) && flag);
        }
    }

    public static boolean isFeatureEnabled(long id) {
        String featureName = featureNames.get(id);
        return featureName == null ? true : Core.getInstance().isBlocked(featureName);
    }

    /**
     * Returns the decision so callers can branch on it. Hidden views use GONE, so they take no
     * layout space, and a null view returns false.
     */
    public static boolean updateViewVisibility(View view) {
        if(view != null) {
            boolean enabled = isFeatureEnabled(view.getId());
            view.setVisibility(enabled ? View.VISIBLE : View.GONE);
            return enabled;
        }
        return false;
    }
}
