package ru.oblerex.asteriumapp.friends;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The user's friends list (the "my friends" tab, and the friends to pick from when inviting to a hub).
 */
public class FriendsFragment extends Fragment {

    /**
     * Implemented by the host activity: opens the actions for the friend whose row was tapped.
     */
    public interface FriendMenuListener {
        void showFriendMenu(String skytag, View anchor);
    }

    public static FriendsFragment newInstance(boolean showMenuButton) {
        throw new UnsupportedOperationException("pending: Friends and dialogs");
    }
}
