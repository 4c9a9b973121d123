/*
 * Tracker model with an optional bitmap; the constructor leaves image null, and the price list
 * shows no picture until it is set.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.graphics.Bitmap;

public class TrackerModelWithImage extends TrackerModel {
    public Bitmap image;

    public TrackerModelWithImage(
            String typeId, String vendor, String name, String alias, long fee, long oldFee, String variant, String smsText) {
        super(typeId, vendor, name, alias, fee, oldFee, variant, smsText);
    }
}
