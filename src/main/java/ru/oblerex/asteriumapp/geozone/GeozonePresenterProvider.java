/*
 * Exposes the GeozoneEditor a component uses to edit a geozone.
 */
package ru.oblerex.asteriumapp.geozone;

public interface GeozonePresenterProvider {
  GeozoneEditor getPresenter();
}
