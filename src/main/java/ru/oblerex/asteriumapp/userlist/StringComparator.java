/*
 * Casts both arguments to String and orders them with String.compareTo; a null argument throws
 * NullPointerException.
 */
package ru.oblerex.asteriumapp.userlist;

import java.util.Comparator;

/**
 * Сравнение строк
 */
public class StringComparator implements Comparator {

    public int compareStrings(String a, String b) {
        return a.compareTo(b);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStrings((String) o1, (String) o2);
    }
}
