/*
 * Edits one GeozoneData in place: name, radius, centre and the selected object ids are written
 * straight to that instance, which getData returns. Each selection change calls the listener's
 * onObjectsChanged and finish calls onFinished. With a null listener these calls only change the
 * data.
 */
package ru.oblerex.asteriumapp.geozone;

import java.util.Set;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.GeoPoint;

public class GeozoneEditor {
    
    public static interface Listener {
        void onObjectsChanged();
        void onFinished();
    }
    /**
     * This is the caller's instance, not a copy, so whoever holds it sees every edit.
     */
    private final GeozoneData data;
    private com.google.android.gms.maps.GoogleMap map;
    private Listener listener;
    
    public GeozoneEditor(GeozoneData initData, com.google.android.gms.maps.GoogleMap map, Listener listener) {
        this.data = initData;
        this.map = map;
        this.listener = listener;
    }
    
    public void reset() {

    }
    
    public void setName(String name) {
        data.setName(name);
    }
    
    public void setRadius(double radius) {
        data.setRadius(radius);
    }
    
    /**
     * Adding an id that is already present, or removing one that is absent, leaves the set as it
     * was, but the listener is still notified.
     */
    public void setObjectSelected(long objectId, boolean selected) {
        if(selected) {
            getObjectIds().add(objectId);
        } else {
            getObjectIds().remove(objectId);
        }
        if(listener!=null) {
            listener.onObjectsChanged();
        }
    }
    
    public void setShape(GeoPoint shape) {
        data.setShape(shape);
    }
    
    public String getName() {
        return data.getName();
    }
    
    public double getRadius() {
        return data.getRadius();
    }
    
    public GeoPoint getShape() {
        return data.getCenter();
    }
    
    public Set<Long> getObjectIds() {
        return data.getObjectIds();
    }

    public GeozoneData getData() {
        return data;
    }
    
    public void selectAll() {
        // Merges every key of Core's object map into the current selection; an id that is already
        // selected stays once, since the set drops duplicates.
        getObjectIds().addAll(Core.getInstance().getObjects().keySet());
        if(listener!=null)
            listener.onObjectsChanged();
    }
    
    public void clearSelection() {
        getObjectIds().clear();
        if(listener!=null)
            listener.onObjectsChanged();
    }
    
    public void finish() {
        if(listener!=null) {
            listener.onFinished();
        }
    }
}
