/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.commonapi;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.socket.SocketNodeHandle;

public class PastryEndpoint implements Endpoint {
  private PastryNode node;
  private Application app;

  public PastryEndpoint(PastryNode node, Application app) {
    this.node = node;
    this.app = app;
  }

  public Id getId() {
    return node.getId();
  }

  public void register() {
    node.setApplication(app);
  }

  public void route(Id id, Message message, NodeHandle hint) {
    node.route(id, message, (SocketNodeHandle) hint);
  }

  /** Delivers message to the local application after delay ms. */
  public void scheduleMessage(Message message, long delay) {
    // Void here, unlike FreePastry, which returns a CancellableTask for stopping it.
    scheduleMessageAtFixedRate(message, delay, 0);
  }

  /** Delivers message to the local application after delay ms, then every period ms. */
  public void scheduleMessageAtFixedRate(final Message message, long delay, long period) {
    node.getEnvironment().getSelectorManager().schedule(new Runnable() {
      public void run() {
        app.deliver(node.getId(), message);
      }
    }, delay, period);
  }
}
