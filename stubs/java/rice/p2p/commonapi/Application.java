/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.p2p.commonapi;

public interface Application {
  public boolean forward(RouteMessage message);

  public void deliver(Id id, Message message);

  public void update(NodeHandle handle, boolean joined);
}
