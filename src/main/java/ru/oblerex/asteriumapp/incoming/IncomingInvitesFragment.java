package ru.oblerex.asteriumapp.incoming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Group;
import ru.umka.umkaapp.R;

/**
 * Lists the hub invites the user has received (the "invites" tab of HubsActivity); each one can
 * be accepted or declined.
 */
public class IncomingInvitesFragment extends Fragment {

    private final List<Group> invites = new ArrayList<>();
    private InvitesReceiver receiver;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return invites.size();
        }

        @Override
        public Object getItem(int position) {
            return invites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return invites.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hub_invite_list_item, parent, false);
            }
            final Group hub = invites.get(position);
            ((TextView) convertView.findViewById(R.id.lbInviteTitle)).setText(hub.name);
            ((TextView) convertView.findViewById(R.id.lbInviteDetails)).setText(getString(R.string.abc_hub_invite_from, hub.owner));
            convertView.findViewById(R.id.btnAcceptInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Core.getInstance().acceptHubInvite(hub.id);
                }
            });
            convertView.findViewById(R.id.btnDeclineInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Core.getInstance().declineHubInvite(hub.id);
                }
            });
            return convertView;
        }
    };

    private void remove(long hubId) {
        for (Group hub : invites) {
            if (hub.id == hubId) {
                invites.remove(hub);
                break;
            }
        }
        showInvites();
    }

    private void showInvites() {
        getView().findViewById(R.id.lbNoInvites).setVisibility(invites.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class InvitesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null) return;

            switch (intent.getAction()) {
                case "Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED":
                    invites.clear();
                    invites.addAll((List<Group>) intent.getSerializableExtra("list"));
                    getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                    showInvites();
                    break;
                case "Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED":
                case "Oblerex.Core.INCOMING_HUB_INVITE_DECLINED":
                    remove(intent.getLongExtra("hubId", 0));
                    break;
                case "Oblerex.Core.INCOMING_HUB_INVITE_FAILED":
                    Toast.makeText(getActivity(), getString(R.string.abc_fail_to_accept_hub_invite, intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.NEW_HUB_INVITATION":
                case "Oblerex.Wire.CONNECTED":
                    Core.getInstance().requestIncomingHubInvites();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_invites, container, false);
        ((ListView) view.findViewById(R.id.inviteListView)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new InvitesReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITES_ARRIVED");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_ACCEPTED");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_DECLINED");
        filter.addAction("Oblerex.Core.INCOMING_HUB_INVITE_FAILED");
        filter.addAction("Oblerex.Core.NEW_HUB_INVITATION");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(receiver, filter);

        getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
        Core.getInstance().requestIncomingHubInvites();
    }
}
