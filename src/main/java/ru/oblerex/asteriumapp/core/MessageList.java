/*
 * Serializable wrapper carrying a list of Message2 objects, keeping the list reference it was
 * given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class MessageList implements Serializable {
  private final List<Message2> messages;
  
  public MessageList(final List<Message2> messages) {
    this.messages = messages;
  }
  
  public List<Message2> getMessages() {
    return messages;
  }
}
