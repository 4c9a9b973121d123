/*
 * Describes one tracker model offered by the wizard: its type ID, names, a current and an old fee
 * in the units passed to CoreUtils.formatCoinsAmount, and the SMS text used in setup. copy builds
 * a new TrackerModel with the same field values, and clone returns that copy.
 */
package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;

public class TrackerModel implements Serializable {
    public String typeId, vendor, name, alias, variant, smsText;
    public long fee;
    public long oldFee;

    public TrackerModel(String typeId, String vendor, String name, String alias, long fee, long oldFee, String variant, String smsText) {
        this.typeId = typeId;
        this.vendor = vendor;
        this.name = name;
        this.alias = alias;
        this.fee = fee;
        this.oldFee = oldFee;
        this.variant = variant;
        this.smsText = smsText;
    }

    public TrackerModel copy()
    {
        return new TrackerModel(typeId, vendor, name, alias, fee, oldFee, variant, smsText);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
