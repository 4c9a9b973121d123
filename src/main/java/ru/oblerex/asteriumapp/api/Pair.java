/*
 * Immutable key and value strings, exposed as public final fields.
 */
package ru.oblerex.asteriumapp.api;

public class Pair {
  public final String key;
  public final String value;

  public Pair(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
