/*
 * Plain holder for whether a service binding exists and reports authorization.
 */
package ru.oblerex.tracker;

public class BindStatus {
  public boolean bound = false;
  public boolean authorized = false;
}
