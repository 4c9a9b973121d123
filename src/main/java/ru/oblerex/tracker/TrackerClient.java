package ru.oblerex.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCP client of the tracker gateway: runs on its own thread and hands the packets it receives to
 * the PacketListener methods.
 * One JSON packet per line each way. The thread connects, reads, and writes the packets send() queues
 * (so no caller touches the network); a lost connection is made again after a pause; Thread.interrupt
 * ends it.
 */
public abstract class TrackerClient implements Runnable, PacketListener {
  private static final int RECONNECT_DELAY = 5000;
  private static final int POLL_INTERVAL = 100;

  private final String host;
  private final int port;
  /**
   * Filled by callers on any thread, drained only by the client's own thread.
   */
  private final LinkedBlockingQueue<JSONObject> outgoing = new LinkedBlockingQueue<>();
  
  public TrackerClient(final String host, final int port) {
    this.host = host;
    this.port = port;
  }
  
  @Override
  public void run() {
    while(!Thread.currentThread().isInterrupted()) {
      final Socket socket = new Socket();
      try {
        socket.connect(new InetSocketAddress(host, port), 10000);
        // Reads give up after 100 ms, so the thread regularly comes back to write queued packets
        // and check for interruption.
        socket.setSoTimeout(POLL_INTERVAL);
        // packets sent while there was no connection are lost, as on a closed socket
        outgoing.clear();
        onConnectionChanged(true);
        exchange(socket.getInputStream(), socket.getOutputStream());
      }
      catch(IOException | JSONException e) {
        e.printStackTrace();
      }
      finally {
        try {
          socket.close();
        }
        catch(IOException e) {
        }
      }
      // An interrupted thread ends without reporting a disconnect. Every other failed attempt
      // reports false, even one that never connected.
      if(Thread.currentThread().isInterrupted()) {
        break;
      }
      onConnectionChanged(false);
      try {
        Thread.sleep(RECONNECT_DELAY);
      }
      catch(InterruptedException e) {
        // The interrupted flag is cleared when sleep throws, so the loop test would not see it.
        break;
      }
    }
  }

  /** Writes the queued packets and reads the gateway's lines until the connection ends or the thread is interrupted. */
  private void exchange(final InputStream in, final OutputStream out) throws IOException, JSONException {
    // Kept across reads, so a line split over several reads is completed later. Bytes are decoded
    // only at the newline, so a UTF-8 character cut between reads still decodes whole.
    final ByteArrayOutputStream line = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    while(!Thread.currentThread().isInterrupted()) {
      for(JSONObject packet; (packet = outgoing.poll()) != null; ) {
        out.write((packet.toString() + "\n").getBytes("UTF-8"));
      }
      out.flush();
      final int count;
      try {
        count = in.read(buffer);
      }
      catch(SocketTimeoutException e) {
        // Nothing arrived within the poll interval; go back and write what was queued.
        continue;
      }
      if(count < 0) {
        return;
      }
      final List<JSONObject> packets = new ArrayList<>();
      for(int i = 0; i < count; i++) {
        if(buffer[i] == '\n') {
          // A line that is not JSON throws and ends the connection; packets parsed earlier in the
          // same read are not delivered.
          packets.add(new JSONObject(line.toString("UTF-8")));
          line.reset();
        }
        else {
          line.write(buffer[i]);
        }
      }
      if(!packets.isEmpty()) {
        onPacketsReceived(packets);
      }
    }
  }
  
  public void send(final JSONObject packet) {
    // Never blocks: the queue has no bound.
    outgoing.add(packet);
  }
}
