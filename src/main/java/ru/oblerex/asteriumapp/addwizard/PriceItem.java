package ru.oblerex.asteriumapp.addwizard;

/**
 * One entry of the activation price list: a tracker model with the address of its picture. The
 * list screen downloads the picture into image and hands back only the model.
 */
public class PriceItem extends TrackerModelWithImage {
    public String imageUrl;

    public PriceItem(String id, String vndr, String nm, String ali, long fee, long oldFee, String var, String smsT, String imageUrl) {
        super(id, vndr, nm, ali, fee, oldFee, var, smsT);
        this.imageUrl = imageUrl;
    }

    /**
     * The model without the bitmap, so it can travel as a Serializable extra.
     */
    public TrackerModel getModel() {
        return copy();
    }
}
