package ru.oblerex.tracker;

import org.json.JSONObject;

/**
 * TCP client of the tracker gateway: runs on its own thread and hands the packets it receives to
 * the PacketListener methods.
 */
public abstract class TrackerClient implements Runnable, PacketListener {
  private final String host;
  private final int port;
  
  public TrackerClient(final String host, final int port) {
    this.host = host;
    this.port = port;
  }
  
  @Override
  public void run() {
    throw new UnsupportedOperationException("pending: Phone as tracker");
  }
  
  public void send(final JSONObject packet) {
    throw new UnsupportedOperationException("pending: Phone as tracker");
  }
}
