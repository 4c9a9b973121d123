package ru.oblerex.asteriumapp.friends;

import android.support.v4.app.Fragment;

/**
 * Incoming friendship requests, to accept or decline.
 */
public class FriendRequestsFragment extends Fragment {

    public static FriendRequestsFragment newInstance() {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }
}
