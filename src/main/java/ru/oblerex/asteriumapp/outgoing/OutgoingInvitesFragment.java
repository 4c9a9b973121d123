package ru.oblerex.asteriumapp.outgoing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the invites sent for one hub (the "out invites" tab of HubActivity).
 */
public class OutgoingInvitesFragment extends Fragment {

    public static OutgoingInvitesFragment newInstance(long hubId) {
        throw new UnsupportedOperationException("pending: Hubs");
    }
}
