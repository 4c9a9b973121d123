/*
 * Serializable wrapper that carries a list of devices, keeping the list reference it was given.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class DeviceList implements Serializable {
  private final List<Device> devices;
  
  public DeviceList(final List<Device> devices) {
    this.devices = devices;
  }
  
  public List<Device> getDevices() {
    return devices;
  }
}
