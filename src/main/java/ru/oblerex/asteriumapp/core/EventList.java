/*
 * Serializable wrapper carrying a list of events, keeping the list reference it was given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class EventList implements Serializable {
  private final List<Event> events;
  
  public EventList(final List<Event> events) {
    this.events = events;
  }
  
  public List<Event> getEvents() {
    return events;
  }
}
