package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for the activation price list, carried as the "priceList" extra of
 * OBJECT_PRICE_LIST_ARRIVED; it keeps the given list itself.
 */
public class PriceList implements Serializable {
    private final List<PriceItem> items;

    public PriceList(List<PriceItem> items) {
        // The list is kept as given, not copied, so later changes to it show through.
        this.items = items;
    }

    public List<PriceItem> getItems() {
        return items;
    }
}
