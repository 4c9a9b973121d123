package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;

/**
 * Tracker type with its current and previous fee. An oldFee above fee marks a discount in the
 * price list.
 */
public class TrackerModel implements Serializable {
    public String typeId, vendor, name, alias, variant, smsText;
    public long fee;
    public long oldFee;

    public TrackerModel(String id, String vndr , String nm, String ali, long fee, long oldFee, String var, String smsT) {
        typeId = id;
        vendor = vndr;
        name = nm;
        alias = ali;
        this.fee = fee;
        this.oldFee = oldFee;
        variant = var;
        smsText = smsT;
    }

    /**
     * Field-by-field copy; the string fields reference the same objects. clone() returns the same
     * result.
     */
    public TrackerModel copy()
    {
        TrackerModel clone = new TrackerModel(typeId, vendor, name, alias, fee, oldFee, variant, smsText);
        return clone;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
