/*
 * Holds a titled set of device settings in a string-keyed map, with fluent setters that return the
 * same object for chaining. Each has* method tests whether the key is present, so a value set to
 * null still counts as present while its getter returns null.
 */
package ru.oblerex.asteriumapp.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceSettings implements Serializable {
  private final String simNumberKey = "SIM_NUMBER_1";
  private final String objectNameKey = "OBJECT_NAME";
  private final String customCodeKey = "CUSTOM_CODE";
  private final String title;
  /**
   * Keys are the three constant strings above; a getter for an absent key returns null.
   */
  private final Map<String, Object> values = new HashMap<>();

  public DeviceSettings(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public DeviceSettings setSimNumber(String simNumber) {
    values.put(simNumberKey, simNumber);
    return this;
  }

  public String getSimNumber() {
    return (String) values.get(simNumberKey);
  }

  public DeviceSettings setObjectName(String objectName) {
    values.put(objectNameKey, objectName);
    return this;
  }

  public boolean hasSimNumber() {
    return values.containsKey(simNumberKey);
  }

  public String getObjectName() {
    return (String) values.get(objectNameKey);
  }

  public boolean hasObjectName() {
    return values.containsKey(objectNameKey);
  }

  public Long getCustomCode() {
    return (Long) values.get(customCodeKey);
  }

  public boolean hasCustomCode() {
    return values.containsKey(customCodeKey);
  }
}
