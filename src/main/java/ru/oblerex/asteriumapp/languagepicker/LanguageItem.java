/*
 * Pairs a language's shown name with the code returned to the caller.
 */
package ru.oblerex.asteriumapp.languagepicker;

public class LanguageItem {
    String displayName;
    String code;

    public LanguageItem(String displayName, String code) {
        this.displayName = displayName;
        this.code = code;
    }
}
