/*
 * Lets the user pick a day range, asks Core for the chosen object's track over it, and lists what
 * Core holds. The show button starts the request. Core's local broadcasts are heard only between
 * onResume and onPause; each one updates the loading flag and rebuilds the list and progress bar
 * from Core's current periods. Taps on drive or idle rows go to the host activity, which is
 * attached as the listener and answers whether it showed the item. Only then is the row marked
 * selected.
 */
package ru.oblerex.asteriumapp.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.ui2.DatePickerFragment;
import ru.umka.umkaapp.R;

/**
 * Side panel with the track history of one object; its host implements TrackHistoryListener.
 */
public class TrackHistoryFragment extends Fragment {

    /**
     * Both select methods return whether the host showed the item, and the fragment marks a row
     * selected only on true; this fragment always passes true for propagateToUI.
     */
    public interface TrackHistoryListener {
        boolean onPeriodSelected(IdleItem item, boolean propagateToUI);

        boolean onPointSelected(DriveItem item, boolean propagateToUI);

        void onClearClick();

        void onCancelClick(TrackItem item);
    }

    private TrackHistoryListener listener;
    /** The range to load: from the start of its first day to the start of the day after its last. */
    private Date fromDate;
    private Date toDate;
    /** Between the tap on "show" and the last day's points, or a failure. */
    private boolean loading = false;
    /**
     * Survives list rebuilds because showTrack hands it to each new adapter; a new show or the
     * cancel button clears it.
     */
    private TrackItem selected = null;
    /**
     * Replaced by every showTrack, so the click handlers read this field rather than keeping an
     * adapter of their own.
     */
    private TrackListAdapter adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure ends loading. A received or progress broadcast keeps loading while Core
            // still has periods left: with 3 days asked and 1 done, 2 are left and the bar stays
            // up. In every case the list is redrawn.
            if ("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED".equals(intent.getAction())) {
                Toast.makeText(context, R.string.abc_track_load_failed, Toast.LENGTH_SHORT).show();
                loading = false;
            } else {
                loading = Core.getInstance().getTrackPeriodsLeft() > 0;
            }
            showTrack();
        }
    };

    /**
     * The object id lives in the arguments bundle, which setObjectId edits and the show button
     * reads.
     */
    public static TrackHistoryFragment newInstance(long oid) {
        TrackHistoryFragment fragment = new TrackHistoryFragment();
        Bundle args = new Bundle();
        args.putLong("oid", oid);
        fragment.setArguments(args);
        return fragment;
    }

    /** The object whose track the next "show" loads. */
    public void setObjectId(long oid) {
        // Needs the bundle set by newInstance; without it getArguments returns null.
        getArguments().putLong("oid", oid);
    }

    /** Midnight of the date's day, moved by the days. */
    private static Date startOfDay(Date date, int days) {
        // Uses the default time zone. The time of day is zeroed before the days are added, so
        // 14:30 with days 1 gives 00:00 of the next day and days -1 gives 00:00 of the day before;
        // Calendar carries month and year ends.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TrackHistoryListener, or this cast throws
        // ClassCastException.
        listener = (TrackHistoryListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_history, container, false);
        // Each new view starts on today alone: today's midnight up to tomorrow's midnight.
        fromDate = startOfDay(new Date(), 0);
        toDate = startOfDay(new Date(), 1);

        view.findViewById(R.id.btnFromDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreUtils.showDatePicker((AppCompatActivity) getActivity(), fromDate, new DatePickerFragment.OnDateSetCallback() {
                    @Override
                    public void onDateChosen(Date date) {
                        fromDate = startOfDay(date, 0);
                        showDates();
                    }
                });
            }
        });
        view.findViewById(R.id.btnToDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the last included day, one day before the exclusive end, and
                // the chosen day is stored plus one so the end stays exclusive.
                CoreUtils.showDatePicker((AppCompatActivity) getActivity(), startOfDay(toDate, -1), new DatePickerFragment.OnDateSetCallback() {
                    @Override
                    public void onDateChosen(Date date) {
                        toDate = startOfDay(date, 1);
                        showDates();
                    }
                });
            }
        });
        view.findViewById(R.id.btnShowTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is set and the selection dropped before the request, so the immediate
                // redraw shows the progress bar and no row tied to the old list.
                loading = true;
                selected = null;
                Core.getInstance().requestTrackPeriods(getArguments().getLong("oid"), fromDate, toDate);
                showTrack();
            }
        });
        view.findViewById(R.id.btnCancelSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host gets the item being deselected, which is null when nothing was
                // selected.
                listener.onCancelClick(selected);
                selected = null;
                adapter.setSelected(null);
                adapter.notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.btnClearTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClearClick();
            }
        });
        ((ListView) view.findViewById(R.id.trackListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Only drive and idle rows are forwarded; any other kind of row leaves shown
                // false, and the tap does nothing.
                TrackItem item = (TrackItem) adapter.getItem(position);
                boolean shown = false;
                if (item instanceof DriveItem) {
                    shown = listener.onPointSelected((DriveItem) item, true);
                } else if (item instanceof IdleItem) {
                    shown = listener.onPeriodSelected((IdleItem) item, true);
                }
                if (shown) {
                    selected = item;
                    adapter.setSelected(item);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both methods look views up through getView, which returns the view only once
        // onCreateView has returned, so the first drawing happens here.
        showDates();
        showTrack();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS");
        // Broadcasts that arrive while the fragment is paused are not received.
        MyApp.registerLocalReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(receiver);
    }

    /**
     * The To button shows toDate minus one day, the last day that is included.
     */
    private void showDates() {
        ((Button) getView().findViewById(R.id.btnFromDate)).setText(TrackFormat.formatDate(getActivity(), fromDate));
        ((Button) getView().findViewById(R.id.btnToDate)).setText(TrackFormat.formatDate(getActivity(), startOfDay(toDate, -1)));
    }

    /** Lists Core's track by day, with the progress of its loading. */
    private void showTrack() {
        TrackPeriods periods = Core.getInstance().getTrackPeriods();
        List<TrackItem> items = new ArrayList<>();
        long totalDistance = 0;
        // Segments are flattened in order. With periods null the list is empty, and the total is
        // the sum of the drive distances, so drives of 1200 and 800 give 2000.
        for (int i = 0; periods != null && i < periods.segments.size(); i++) {
            for (TrackItem item : periods.segments.get(i).items) {
                items.add(item);
                if (item instanceof DriveItem) {
                    totalDistance += ((DriveItem) item).distance;
                }
            }
        }
        adapter = new TrackListAdapter(getActivity(), items, totalDistance);
        adapter.setSelected(selected);
        ((ListView) getView().findViewById(R.id.trackListView)).setAdapter(adapter);

        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.trackProgress);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Progress counts segments: with 3 segments and 1 still to load, the bar shows 2 of 3.
        progress.setMax(periods == null ? 0 : periods.segments.size());
        progress.setProgress(progress.getMax() - Core.getInstance().getTrackPeriodsLeft());
        // "No track" appears only after loading has ended, when Core holds periods that contain no
        // items.
        getView().findViewById(R.id.lbNoTrack).setVisibility(!loading && periods != null && items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
