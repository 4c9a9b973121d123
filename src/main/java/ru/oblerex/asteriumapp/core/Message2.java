package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

public class Message2 implements Serializable {
  public long id;
  public int state;
  public Date date;
  public boolean own = false;
  public boolean archived = false;
  public String sender;
  public String text;
  public String code;
  /**
   * null means the pinned state is unknown, as opposed to false.
   */
  public Boolean pinned = null;
  /**
   * State 1 is active and state 2 is done. Both count as active.
   */
  public boolean isActiveState() {
    return state == 1 || state == 2;
  }
  
  public boolean isDone() {
    return state == 2;
  }
  
  public void markActive() {
    state = 1;
  }
  
  public void markDone() {
    state = 2;
  }
  
  @Override
  public String toString() {
    return "[" + id + "] " + date + " " + state + " my:" + own + ": " + text;
  }
}
