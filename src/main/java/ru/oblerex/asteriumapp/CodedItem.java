package ru.oblerex.asteriumapp;

/**
 * A numeric code with a text label, carried as the object of a handler message.
 */
public class CodedItem {
    /**
     * Both fields are final and set only in the constructor; label is kept as given, null
     * included.
     */
    public final long code;
    public final String label;

    public CodedItem(long code, String label) {
        this.code = code;
        this.label = label;
    }
}
