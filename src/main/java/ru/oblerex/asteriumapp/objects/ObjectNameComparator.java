/*
 * Orders Devices by name using String.compareTo, which is case-sensitive; compare casts both
 * arguments to Device, so any other type throws ClassCastException.
 */
package ru.oblerex.asteriumapp.objects;

import java.util.Comparator;

import ru.oblerex.asteriumapp.core.Device;

public class ObjectNameComparator implements Comparator {

    public int compareByName(Device lhs, Device rhs) {
        return lhs.name.compareTo(rhs.name);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((Device) lhs, (Device) rhs);
    }

}
