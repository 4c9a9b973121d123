package ru.oblerex.asteriumapp.addwizard;

/**
 * One entry of the activation price list: a tracker model with the address of its picture. The
 * list screen downloads the picture into image and hands back only the model.
 */
public class PriceItem extends TrackerModelWithImage {
    /**
     * May be null: Core fills it with optString("imageUrl", null) when the server leaves it out.
     */
    public String imageUrl;

    public PriceItem(String typeId, String vendor, String name, String alias, long fee, long oldFee, String variant, String smsText, String imageUrl) {
        super(typeId, vendor, name, alias, fee, oldFee, variant, smsText);
        this.imageUrl = imageUrl;
    }

    /**
     * The model without the bitmap, so it can travel as a Serializable extra.
     */
    public TrackerModel getModel() {
        // The copy carries no picture, so the model passed on does not hold this item's image.
        return copy();
    }
}
