/*
 * Serializable event record with an id, a time, a kind and a handled flag.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {
  public Long id;
  public Date time;
  public boolean handled;
  public int kind;
}
