/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.routing;

import java.util.ArrayList;

import rice.pastry.NodeHandle;
import rice.pastry.socket.SocketNodeHandle;

public class RouteSet {
  private ArrayList nodes = new ArrayList();

  void add(SocketNodeHandle h) {
    nodes.add(h);
  }

  public int size() {
    return nodes.size();
  }

  /** The entry with the smallest proximity, null when empty. */
  public NodeHandle closestNode() {
    SocketNodeHandle best = null;
    for (int i = 0; i < nodes.size(); i++) {
      SocketNodeHandle h = (SocketNodeHandle) nodes.get(i);
      if (best == null || h.proximity() < best.proximity())
        best = h;
    }
    return best;
  }
}
