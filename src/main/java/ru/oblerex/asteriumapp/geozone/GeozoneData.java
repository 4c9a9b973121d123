/*
 * Holds an editable, serializable snapshot of one geozone: id, name, centre point, radius, the ids
 * of the objects it covers and flags for enter, exit and dwell alerts. The copying constructor
 * pulls these values from a Geozone, and the setters change name, radius and centre afterwards.
 */
package ru.oblerex.asteriumapp.geozone;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class GeozoneData implements Serializable {
    /**
     * Both getObjectIds and getObjects return this same live set, so callers such as GeozoneEditor
     * change the selection by adding to or removing from it directly.
     */
    private Set<Long> objectIds = new HashSet<>();
    private long id;
    private double radius;
    private String name;
    private GeoPoint shape;
    private boolean alertOnEnter, alertOnExit, alertOnDwell;
    private boolean affectAllUserObjects;
    
    public GeozoneData() {
    }
    
    public GeozoneData(Geozone geozone) {
        this.id = geozone.geozoneId;
        this.name = geozone.name;
        // Fills this instance's own HashSet, so later edits here leave the geozone's set
        // untouched.
        this.objectIds.addAll(geozone.objectIds);
        shape = geozone.getCenter();
        radius = geozone.getRadius();
        alertOnEnter = geozone.isEnterEnabled();
        alertOnExit = geozone.isExitEnabled();
        alertOnDwell = geozone.isDwellEnabled();
    }
    
    public String getName() {
        return name;
    }
    
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShape(GeoPoint shape) {
        this.shape = shape;
    }

    public double getRadius() {
        return radius;
    }

    public GeoPoint getCenter() {
        return shape;
    }

    public Set<Long> getObjectIds() {
        return objectIds;
    }

    public Set<Long> getObjects() {
        return objectIds;
    }

    public boolean isAffectAllUserObjects() {
        return affectAllUserObjects;
    }
    
    public long getId() {
        return id;
    }

    public boolean isEnterAlertEnabled() {
        return alertOnEnter;
    }

    public boolean isLeaveAlertEnabled() {
        return alertOnExit;
    }

    public boolean isAlertOnDwell() {
        return alertOnDwell;
    }
}
