/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.p2p.commonapi;

public interface RouteMessage {
  public Id getDestinationId();

  public NodeHandle getNextHopHandle();

  public Message getMessage();
}
