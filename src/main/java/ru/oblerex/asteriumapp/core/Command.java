/*
 * A serializable command record made of an id, a numeric kind and one payload in text, longValue
 * or extraValue. Each factory fixes the kind and fills only the matching payload, leaving the
 * other two null, so readers must pick the field by kind.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

public class Command implements Serializable {
  public final long id;
  public final int kind;
  public String text = null;
  public Long longValue = null;
  public Long extraValue = null;
  
  public Command(final long id, final int kind) {
    this.id = id;
    this.kind = kind;
  }
  
  /**
   * Kinds 2 and 3 carry longValue, kinds 7 and 8 carry extraValue, and kinds 1, 4, 5 and 6 carry
   * text.
   */
  public static Command newLongCommand(final long id, final long longValue) {
    final Command command = new Command(id, 2);
    command.longValue = longValue;
    return command;
  }
  
  public static Command newTextCommand(final long id, final String text) {
    final Command command = new Command(id, 1);
    command.text = text;
    return command;
  }
  
  public static Command newSecondaryLongCommand(final long id, final long longValue) {
    final Command command = new Command(id, 3);
    command.longValue = longValue;
    return command;
  }
  
  public static Command newSecondaryTextCommand(final long id, final String text) {
    final Command command = new Command(id, 4);
    command.text = text;
    return command;
  }
  
  public static Command newExtraLongCommand(final long id, final long extraValue) {
    final Command command = new Command(id, 7);
    command.extraValue = extraValue;
    return command;
  }
  
  public static Command newThirdTextCommand(final long id, final String text) {
    final Command command = new Command(id, 5);
    command.text = text;
    return command;
  }
  
  public static Command newLastLongCommand(final long id, final long extraValue) {
    final Command command = new Command(id, 8);
    command.extraValue = extraValue;
    return command;
  }
  
  public static Command newLastTextCommand(final long id, final String text) {
    final Command command = new Command(id, 6);
    command.text = text;
    return command;
  }
}
