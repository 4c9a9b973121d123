/*
 * Groups timeline entries under a date range and a color. addItem appends in call order without
 * checking the item against the range.
 */
package ru.oblerex.asteriumapp.track;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackSegment {
    public Date startDate;
    public Date endDate;
    public List<TrackItem> items = new ArrayList<>();
    public int color;

    public TrackSegment(Date start, Date end, int color) {
        startDate = start;
        endDate = end;
        this.color = color;
    }

    public void addItem(TrackItem item) {
        items.add(item);
    }
}
