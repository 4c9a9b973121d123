/*
 * Shows the user's hubs in a list fragment that is driven by local broadcasts rather than direct
 * callbacks. onResume registers a HubsReceiver, shows the loader and asks Core for the hub list;
 * when the list arrives, the receiver builds a fresh adapter, wires row clicks to the host
 * activity and hides the loader, and onPause unregisters it. Subscription results refresh the
 * existing adapter, and a reconnect repeats the request. Overflow taps on a row come back through
 * onHubMenuRequested, which opens a popup whose actions either open other screens or, after a
 * confirmation dialog, ask Core to delete or leave the hub.
 */
package ru.oblerex.asteriumapp.hubs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnykov.fab.FloatingActionButton;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.FeatureVisibility;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.create_hub.CreateNewHubActivity;
import ru.umka.umkaapp.R;

public class HubListFragment extends Fragment
    implements HubListAdapter.HubMenuListener {

    /**
     * This placeholder has a null context and a null listener, so it holds no hubs; it is replaced
     * when HUB_LIST_ARRIVED is handled, and any refresh before then only notifies an empty list.
     */
    private HubListAdapter adapter = new HubListAdapter(null, null);

    // Main view listener
    private HubListFragmentListener listener;

    // Popup menu listener
    private HubListAdapter.HubMenuListener menuCallback = this;


    /** Shows the empty label when there are no hubs */
    private void updateEmptyState() {
        // Hubs are counted straight from Core rather than from the adapter, so the label can
        // change before the list is rebuilt.
        getView().findViewById(R.id.lbNoHubs).setVisibility(
                (Core.getInstance().getHubs().size() > 0) ?
                        View.GONE:
                        View.VISIBLE);
    }
    /**
     * GUI listener
     */
    public interface HubListFragmentListener {
        void onHubSelected(Group selectedHub);
    }

    /**
     *  Broadcast listener
     */
    private class HubsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            View rootView = getView();
            // Broadcasts can still arrive while the fragment has no view, and every branch below
            // needs the view, so they are ignored.
            if (rootView == null) return;

            switch (intent.getAction()) {
                case "Oblerex.Core.HUB_LIST_ARRIVED":
                    ListView hubsView = (ListView) getView().findViewById(R.id.hubListView);
                    // The new adapter is built from the activity, so its constructor copies the
                    // hub list Core holds now; the click listener below reads this field at click
                    // time, so it always sees the latest adapter.
                    adapter = new HubListAdapter(getActivity(), menuCallback);

                    hubsView.setAdapter(adapter);

                    hubsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            listener.onHubSelected((Group) adapter.getItem(position));
                        }
                    });
                    setLoading(false);
                    // Returning here skips the shared cases below.
                    return;
                case "Oblerex.Core.SUBSCRIBED_FOR_HUB":
                case "Oblerex.Core.UNSUBSCRIBED_FROM_HUB":
                    // There is no break here: after the empty label is updated, control falls
                    // through so the adapter also reloads, the same as for the failure events.
                    updateEmptyState();
                case "Oblerex.Core.HUB_SUBSCRIPTION_FAILED":
                case "Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED":
                    adapter.notifyDataSetChanged();
                    break;

                case "Oblerex.Wire.CONNECTED":
                    // After a connect, the list is requested again and the loader stays shown
                    // until HUB_LIST_ARRIVED hides it.
                    setLoading(true);
                    Core.getInstance().requestHubList();
                    break;

            }
        }
    }

    // Hub broadcast listener
    private HubsReceiver receiver;


    /* Shows or hides the loading indicator */
    private void setLoading(boolean isLoading) {

        // The empty label is set first; when loading starts it is hidden again, so the label only
        // shows once loading ends with no hubs.
        updateEmptyState();

        if (isLoading) {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lbNoHubs).setVisibility(View.GONE);
        }
        else {
            getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);

        }
    }

    /**
     * When user taps on  hub overflow item
     * @param selectedHub selected hub
     * @param hubMenuButton overflow menu button view
     */
    @Override
    public void onHubMenuRequested(final Group selectedHub, View hubMenuButton) {
        PopupMenu popup = new PopupMenu(getActivity(), hubMenuButton);
        MenuInflater inflater = popup.getMenuInflater();
        // Own hubs get the "my own" menu variant; both variants go through the same item
        // handlers below.
        inflater.inflate(
            selectedHub.own ?
                R.menu.menu_hub_list_item_my_own :
                R.menu.menu_hub_list_item,
            popup.getMenu());
        // The invite, leave and delete items are each passed to FeatureVisibility before the popup
        // is shown, whichever menu variant was inflated.
        final Menu menu = popup.getMenu();

        FeatureVisibility.updateMenuItem(menu.findItem(R.id.action_hub_invite));
        FeatureVisibility.updateMenuItem(menu.findItem(R.id.action_leave_hub));
        FeatureVisibility.updateMenuItem(menu.findItem(R.id.action_delete_hub));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Returning true tells the popup the click was handled; ids not listed below
                // return false.
                boolean isProcessed = true;

                switch (item.getItemId()) {
                    case R.id.action_hub_invite:
                        CoreUtils.openInviteToHub(getActivity().getApplicationContext(), selectedHub);
                        break;
                    case R.id.action_delete_hub: {
                        confirmDelete(selectedHub);
                        break;
                    }
                    case R.id.action_leave_hub:
                        confirmLeave(selectedHub);
                        break;
                    case R.id.action_my_object_sharing:
                        // Opens the hub with 1 as the last argument, where a plain row tap in the
                        // activity passes 0.
                        CoreUtils.openHub(getActivity().getApplicationContext(), selectedHub.id, 1);
                        break;
                    default:
                        isProcessed = false;
                        break;
                }
                return isProcessed;
            }
        });

        popup.show();
    }

    private void confirmDelete(final Group selectedHub) {

        // Nothing is deleted until the positive button is pressed; the negative button has no
        // listener and only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.abc_confirmation_dialog_title)
            .setMessage(getString(R.string.abc_hub_deletion_confirmation, selectedHub.name))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) {

                    Core.getInstance().deleteHub(selectedHub.id);
                }})
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert);

        // Above Honeycomb, the theme's alert icon attribute is set after the fixed drawable and
        // takes its place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) dialog.setIconAttribute(android.R.attr.alertDialogIcon);

        dialog.show();
    }

    private void confirmLeave(final Group selectedHub) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.abc_confirmation_dialog_title)
            .setMessage(getString(R.string.abc_hub_leaving_confirmation, selectedHub.name))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) {

                    // Same dialog flow as deletion, but confirming asks Core to leave the hub.
                    Core.getInstance().leaveHub(selectedHub.id);
                }})
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) dialog.setIconAttribute(android.R.attr.alertDialogIcon);

        dialog.show();
    }

    // ----------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a clearer message if the host does not implement the
            // listener, which row taps call.
            listener = (HubListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HubListFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_list, container, false);

        ListView hubsView = (ListView) view.findViewById(R.id.hubListView);

        FloatingActionButton createButton = (FloatingActionButton) view.findViewById(R.id.action_create_new_hub);
        createButton.attachToListView(hubsView);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(), CreateNewHubActivity.class);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume creates a new receiver, so the one
        // unregistered here is the latest.
        MyApp.unregisterLocalReceiver(receiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        // FeatureVisibility is applied to the create button on every resume, so a change takes
        // effect when the screen returns.
        FeatureVisibility.updateViewVisibility(getView().findViewById(R.id.action_create_new_hub));
        // Attach to data source events
        receiver = new HubsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");

        filter.addAction("Oblerex.Core.HUB_LIST_ARRIVED");
        filter.addAction("Oblerex.Core.SUBSCRIBED_FOR_HUB");
        filter.addAction("Oblerex.Core.UNSUBSCRIBED_FROM_HUB");
        filter.addAction("Oblerex.Core.HUB_SUBSCRIPTION_FAILED");
        filter.addAction("Oblerex.Core.HUB_UNSUBSCRIPTION_FAILED");
        // Registered before the request below, so the reply broadcast can be received.
        MyApp.registerLocalReceiver(receiver, filter);

        // Wait for the hub list
        setLoading(true);

        Core.getInstance().requestHubList();
    }
}
