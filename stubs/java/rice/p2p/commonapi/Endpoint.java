/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.p2p.commonapi;

public interface Endpoint {
  public Id getId();

  public void register();

  public void route(Id id, Message message, NodeHandle hint);
}
