package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.Date;

public class Message2 implements Serializable {
  public long id;
  public int state;
  public Date date;
  public boolean own = false;
  public boolean pending = false;
  public String sender;
  public String text;
  public String code;
  /**
   * null means the send result is unknown, as opposed to false.
   */
  public Boolean sent = null;
  /**
   * State 1 is delivered and state 2 is read. Both count as delivered.
   */
  public boolean isDelivered() {
    return state == 1 || state == 2;
  }
  
  public boolean isRead() {
    return state == 2;
  }
  
  public void markDelivered() {
    state = 1;
  }
  
  public void markRead() {
    state = 2;
  }
  
  @Override
  public String toString() {
    return "[" + id + "] " + date + " " + state + " my:" + own + ": " + text;
  }
}
