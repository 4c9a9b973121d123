package ru.oblerex.asteriumapp.addwizard;

import android.graphics.Bitmap;

/**
 * Tracker model that also carries an optional bitmap for the price list.
 */
public class TrackerModelWithImage extends TrackerModel {
    public Bitmap image;

    public TrackerModelWithImage(
            String id, String vndr , String nm, String ali, long fee, long oldFee, String var, String smsT) {
        super(id, vndr, nm, ali, fee, oldFee, var, smsT);
    }
}
