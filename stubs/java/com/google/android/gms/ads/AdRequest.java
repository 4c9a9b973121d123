/*
 * Stand-in for Google Play services ads (AdRequest): the real ads need the Play services app, which cannot
 * run here. A plain request keeping its targeting location.
 */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    private final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location value) {
            location = value;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
