/*
 * Data for one property row: tag and name come from the constructor, while the lamp colour code
 * and value are filled in later; toString lists all but the tag.
 */
package ru.oblerex.asteriumapp.properties;

public class PropertyItem {
    public int tag = 0;

    public String name;

    // 0 - gray
    // 1 - orange
    // 2 - green
    // 3 - red
    public int lamp = 0;

    public String value;

    public PropertyItem(int tag, String name) {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": name=" + name + ", lamp: " + lamp + ", value: " + value;
    }
}
