package ru.oblerex.asteriumapp.incoming;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the hub invites the user has received (the "invites" tab of HubsActivity).
 */
public class IncomingInvitesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("pending: Hubs");
    }
}
