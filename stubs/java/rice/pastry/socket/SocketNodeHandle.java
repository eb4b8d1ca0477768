/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.socket;

import java.net.InetSocketAddress;

import rice.p2p.commonapi.Id;
import rice.pastry.NodeHandle;

public class SocketNodeHandle extends NodeHandle {
  private rice.pastry.Id id;
  private InetSocketAddress address;
  /** round trip in ms, measured by the node that holds this handle */
  transient int proximity;

  public SocketNodeHandle(rice.pastry.Id id, InetSocketAddress address) {
    this.id = id;
    this.address = address;
  }

  public Id getId() {
    return id;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public int proximity() {
    return proximity;
  }

  public void setProximity(int ms) {
    proximity = ms;
  }

  public String toString() {
    return "[SNH: " + id + "/" + address + "]";
  }
}
