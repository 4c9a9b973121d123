package ru.oblerex.asteriumapp;

import ru.umka.umkaapp.R;

/**
 * The project's own styleables: attribute id arrays for obtainStyledAttributes, in ascending id order.
 */
public class AppStyles {

    /**
     * A TypedArray's indexes follow this array's order, so reordering or inserting an entry shifts
     * every index the reader uses.
     */
    public static class Styleable {
        /**
         * Index 0 is android:onClick, which View handles itself; 1 to 5 are read by ui.SocialButtonSmallView.
         */
        public static final int[] SocialButtonView = {
                android.R.attr.onClick,
                R.attr.logoText,
                R.attr.logoImage,
                R.attr.astBackground,
                R.attr.enabled,
                R.attr.logoSize
        };
    }
}
