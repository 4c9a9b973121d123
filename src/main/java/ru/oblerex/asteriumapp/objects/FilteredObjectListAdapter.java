/*
 * A variant of ObjectListAdapter whose accepts hook, called during each refresh, keeps only
 * devices whose own flag is set, so the inherited name sorting and row binding apply to that
 * subset only.
 */
package ru.oblerex.asteriumapp.objects;

import android.content.Context;

import ru.oblerex.asteriumapp.core.Device;

public class FilteredObjectListAdapter extends ObjectListAdapter {

    public FilteredObjectListAdapter(Context context, boolean sharingMode, long hubId, OnShareToggleListener shareListener) {
        super(context, sharingMode, hubId, shareListener);
    }

    @Override
    protected boolean accepts(Device obj) {
        // Keeps only own objects; sorting is inherited.
        return obj.own;
    }
}
