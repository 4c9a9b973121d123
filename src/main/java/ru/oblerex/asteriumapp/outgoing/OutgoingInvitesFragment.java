package ru.oblerex.asteriumapp.outgoing;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * Lists the invites sent for one hub (the "out invites" tab of HubActivity); each one can be
 * cancelled.
 */
public class OutgoingInvitesFragment extends Fragment {

    private final List<String> skytags = new ArrayList<>();
    private InvitesReceiver receiver;
    private long hubId;

    public static OutgoingInvitesFragment newInstance(long hubId) {
        OutgoingInvitesFragment fragment = new OutgoingInvitesFragment();
        Bundle args = new Bundle();
        args.putLong("hubId", hubId);
        fragment.setArguments(args);
        return fragment;
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return skytags.size();
        }

        @Override
        public Object getItem(int position) {
            return skytags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hub_invite_list_item, parent, false);
                convertView.findViewById(R.id.lbInviteDetails).setVisibility(View.GONE);
                convertView.findViewById(R.id.btnAcceptInvite).setVisibility(View.GONE);
                ((Button) convertView.findViewById(R.id.btnDeclineInvite)).setText(R.string.abc_hub_cancel);
            }
            final String skytag = skytags.get(position);
            ((TextView) convertView.findViewById(R.id.lbInviteTitle)).setText(skytag);
            convertView.findViewById(R.id.btnDeclineInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Core.getInstance().cancelHubInvite(skytag, hubId);
                }
            });
            return convertView;
        }
    };

    private void showInvites() {
        getView().findViewById(R.id.lbNoInvites).setVisibility(skytags.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class InvitesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results for other hubs are ignored.
            if (getView() == null || intent.getLongExtra("hubId", hubId) != hubId) return;

            switch (intent.getAction()) {
                case "Oblerex.Core.SENT_HUB_INVITES_ARRIVED":
                    skytags.clear();
                    skytags.addAll((List<String>) intent.getSerializableExtra("list"));
                    getView().findViewById(R.id.loaderFrag).setVisibility(View.GONE);
                    showInvites();
                    break;
                case "Oblerex.Core.HUB_INVITE_CANCELLED":
                    skytags.remove(intent.getStringExtra("skytag"));
                    showInvites();
                    break;
                case "Oblerex.Core.HUB_INVITE_CANCEL_FAILED":
                    Toast.makeText(getActivity(), getString(R.string.abc_fail_to_accept_hub_invite, intent.getIntExtra("error", 0)), Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.HUB_INVITE_SENT":
                case "Oblerex.Wire.CONNECTED":
                    Core.getInstance().requestSentHubInvites(hubId);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hubId = getArguments().getLong("hubId");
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
        filter.addAction("Oblerex.Core.SENT_HUB_INVITES_ARRIVED");
        filter.addAction("Oblerex.Core.HUB_INVITE_CANCELLED");
        filter.addAction("Oblerex.Core.HUB_INVITE_CANCEL_FAILED");
        filter.addAction("Oblerex.Core.HUB_INVITE_SENT");
        filter.addAction("Oblerex.Wire.CONNECTED");
        MyApp.registerLocalReceiver(receiver, filter);

        getView().findViewById(R.id.loaderFrag).setVisibility(View.VISIBLE);
        Core.getInstance().requestSentHubInvites(hubId);
    }
}
