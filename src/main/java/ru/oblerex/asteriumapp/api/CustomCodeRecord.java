/*
 * Serializable pair of a numeric custom code and a name, both nullable.
 */
package ru.oblerex.asteriumapp.api;

import java.io.Serializable;

public class CustomCodeRecord implements Serializable {
  public Long customCode;
  public String name;
}
