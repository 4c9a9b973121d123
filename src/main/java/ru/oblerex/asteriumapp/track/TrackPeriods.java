package ru.oblerex.asteriumapp.track;

import java.util.ArrayList;
import java.util.List;

/**
 * The track history of a period, as segments of day, drive and idle items.
 */
public class TrackPeriods {
    /**
     * The fragment's progress bar counts one step per segment.
     */
    public List<TrackSegment> segments = new ArrayList<>();
}
