/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.routing;

import rice.pastry.Id;
import rice.pastry.socket.SocketNodeHandle;

/** Computed from the nodes known, in rows of 4-bit digits counted from the least significant end. */
public class RoutingTable {
  private Id me;
  private SocketNodeHandle[] others;

  public RoutingTable(Id me, SocketNodeHandle[] others) {
    this.me = me;
    this.others = others;
  }

  /** The nodes that agree with us on every digit above row and have digit col at row. */
  public RouteSet getRouteSet(int row, int col) {
    RouteSet rs = new RouteSet();
    for (int i = 0; i < others.length; i++) {
      Id o = (Id) others[i].getId();
      if (me.indexOfMSDD(o, 4) <= row && o.getDigit(row, 4) == col)
        rs.add(others[i]);
    }
    return rs;
  }

  /** The route set of id's most significant differing digit, null for our own id. */
  public RouteSet getBestEntry(Id id) {
    int row = me.indexOfMSDD(id, 4);
    return row < 0 ? null : getRouteSet(row, id.getDigit(row, 4));
  }

  public int numEntries() {
    return others.length;
  }
}
