/*
 * Wraps a list of image-bearing tracker models in one Serializable object; the list reference is
 * kept as given, not copied.
 */
package ru.oblerex.asteriumapp.addwizard;

import java.io.Serializable;
import java.util.List;

public class ModelList implements Serializable {
    private List<TrackerModelWithImage> models;

    public ModelList(List<TrackerModelWithImage> models) {
        this.models = models;
    }

    public List<TrackerModelWithImage> getModels() {
        return models;
    }
}
