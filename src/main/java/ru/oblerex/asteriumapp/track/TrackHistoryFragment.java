package ru.oblerex.asteriumapp.track;

import android.support.v4.app.Fragment;

/**
 * Side panel with the track history of one object; its host implements TrackHistoryListener.
 */
public class TrackHistoryFragment extends Fragment {

    public interface TrackHistoryListener {
        boolean onPeriodSelected(IdleItem item, boolean propagateToUI);

        boolean onPointSelected(DriveItem item, boolean propagateToUI);

        void onClearClick();

        void onCancelClick(TrackItem item);
    }

    public static TrackHistoryFragment newInstance(long oid) {
        throw new UnsupportedOperationException("pending: Track history");
    }

    public void setObjectId(long oid) {
        throw new UnsupportedOperationException("pending: Track history");
    }
}
