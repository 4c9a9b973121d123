/*
 * Tab form that sends a hub invite for a skytag typed by the user. newInstance puts the hub into
 * the arguments and onCreate reads it back, so it is kept if the fragment is recreated. sendInvite
 * checks the length, stores the skytag in pendingSkytag, locks the form with setLoading and asks
 * Core to send. SkytagResultReceiver accepts only broadcasts whose hub id and skytag match,
 * unlocks the form and shows a toast. Because the field and button stay disabled until a matching
 * result arrives, only one typed invite is in flight at a time.
 */
package ru.oblerex.asteriumapp.invite_to_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.friends.FriendListAdapter;
import ru.umka.umkaapp.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SkytagInviteFragment#newInstance} factory method to create an instance of this fragment.
 */
public class SkytagInviteFragment extends Fragment implements View.OnClickListener, FriendListAdapter.FriendMenuListener {

    private SkytagInviteListener listener;
    private Group                hub;
    /**
     * The last skytag sent from this form, null until the first send; it is not reset after a
     * result, so a later broadcast for the same skytag still matches.
     */
    private String               pendingSkytag = null;

    /**
     * Intent receivers
     */
    private SkytagResultReceiver resultReceiver;


    public SkytagInviteFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static SkytagInviteFragment newInstance(Group hub) {
        SkytagInviteFragment fragment = new SkytagInviteFragment();
        Bundle args = new Bundle();
        args.putSerializable("hubInfo", hub);
        fragment.setArguments(args);
        return fragment;
    }

    public void sendInvite(View view) {
        // Needs the view to exist; it is only reached through the button listener set in onResume.
        CharSequence cs = ((EditText) getView().findViewById(R.id.teSkytag)).getText();
        String skytag = cs.toString();
        // The raw text is counted with no trimming: "abcd" (4 chars) gets the too-short toast,
        // while "abcde" or "  ab " (5 chars) is sent.
        if (skytag.length() < 5) {
            Toast.makeText(getActivity(), R.string.abc_toast_too_short_skytag, Toast.LENGTH_SHORT).show();
        } else {
            // Stored before the request so that the result broadcast can be matched against it.
            pendingSkytag = skytag;
            CoreUtils.hideKeyboard(getActivity());
            setLoading(true);
            Core.getInstance().sendHubInvite(skytag, hub.id);
        }
    }

    @Override
    public void onMenuClick(String skytag, View view) {

    }

    /**
     * The spinner goes INVISIBLE rather than GONE, so the layout does not shift; disabling the
     * field and the button keeps a second skytag from being sent while one is awaited.
     */
    public void setLoading(boolean loading) {
        getView().findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.teSkytag).setEnabled(!loading);
        getView().findViewById(R.id.btnInvite).setEnabled(!loading);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        sendInvite(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments hub stays null, and sendInvite and the receiver both read hub.id.
            hub = (Group) getArguments().getSerializable("hubInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_skytag_invite_to_hub, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the only place the receiver is removed, so results keep arriving while the
        // fragment is paused or in a tab that is not shown.
        MyApp.unregisterLocalReceiver(resultReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("Oblerex.Core.HUB_INVITE_SENT");
        ifilter.addAction("Oblerex.Core.HUB_INVITE_SEND_FAILED");

        // The receiver stays until destroy, so a result that comes while paused still ends the
        // loading; the one of an earlier resume goes.
        MyApp.unregisterLocalReceiver(resultReceiver);
        resultReceiver = new SkytagResultReceiver();
        MyApp.registerLocalReceiver(resultReceiver, ifilter);

        // Set again on each resume; taps reach sendInvite through onClick.
        getView().findViewById(R.id.btnInvite).setOnClickListener(this);
    }


    public interface SkytagInviteListener {
    }


    private class SkytagResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long hubId = intent.getLongExtra("hubId", 0);
            // Results for other hubs are dropped; a missing "hubId" reads as 0.
            if (hubId != hub.id) return;

            String skytag = intent.getStringExtra("skytag");
            // Ignores broadcasts for skytags that this form did not send last, including those
            // sent from the friends tab.
            if (skytag == null || !skytag.equals(pendingSkytag)) {
                return; // not our intent
            }

            switch (intent.getAction()) {
                case "Oblerex.Core.HUB_INVITE_SENT":
                    ((EditText) getView().findViewById(R.id.teSkytag)).getText().clear();
                    setLoading(false);
                    Toast.makeText(context, getString(R.string.abc_toast_hub_invite_sent, skytag), Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.HUB_INVITE_SEND_FAILED":
                    setLoading(false);
                    int error = intent.getIntExtra("error", 0);
                    // Uses the same code-to-message mapping as the activity: 9002 rejected, 7001
                    // and 8006 already invited, 7005 user limit, and anything else the generic
                    // message with the code.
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
            }
        } // end onReceive
    } // end inner class

}
