/*
 * Orders friends for display: starred first, then those with a skytag, then by name. For example,
 * unstarred Ann with no skytag sorts after unstarred Bob with one.
 */
package ru.oblerex.asteriumapp.friends;

import java.util.Comparator;

public class FriendItemComparator implements Comparator<GooglePlusFriend> {
    @Override
    public int compare(GooglePlusFriend item1, GooglePlusFriend item2) {
        int result = -1;

        if (item1.isStarred() && !item2.isStarred())
            result = -1;
        else if (!item1.isStarred() && item2.isStarred())
            result = 1;
        else if (item1.getSkytag() != null && item2.getSkytag() == null)
            result = -1;
        else if (item1.getSkytag() == null && item2.getSkytag() != null)
            result = 1;
        else
            result = item1.getName().compareTo(item2.getName());

        return result;
    }
}
