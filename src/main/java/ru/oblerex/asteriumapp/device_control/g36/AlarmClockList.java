/*
 * Wraps an alarm list in one Serializable object so it can travel as a single intent extra; the
 * editor reads it back with getAlarms.
 */
package ru.oblerex.asteriumapp.device_control.g36;

import java.io.Serializable;
import java.util.List;

import ru.oblerex.asteriumapp.core.AlarmClock;

public class AlarmClockList implements Serializable {
    private final List<AlarmClock> alarms;

    public AlarmClockList(List<AlarmClock> alarms) {
        this.alarms = alarms;
    }

    public List<AlarmClock> getAlarms() {
        return alarms;
    }
}
