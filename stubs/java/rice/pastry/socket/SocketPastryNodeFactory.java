/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import rice.environment.Environment;
import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;

public class SocketPastryNodeFactory extends PastryNodeFactory {
  private NodeIdFactory ids;
  private int port;
  private Environment env;
  /** the address this machine is reached at, learnt from the boot address */
  private InetAddress local;

  public SocketPastryNodeFactory(NodeIdFactory ids, int port, Environment env) {
    this.ids = ids;
    this.port = port;
    this.env = env;
  }

  /** Asks the node at address for its handle; null when none answers. */
  public NodeHandle getNodeHandle(InetSocketAddress address) {
    Socket s = new Socket();
    try {
      s.connect(address, 5000);
      local = s.getLocalAddress();
      return (NodeHandle) PastryNode.request(s, new Object[] { "HANDLE" });
    } catch (IOException e) {
      local = address.getAddress();
      return null;
    } finally {
      try {
        s.close();
      } catch (IOException e) {
      }
    }
  }

  /** Listens on the port and, given a boot handle, joins that node's ring before it returns. */
  public PastryNode newNode(NodeHandle bootstrap) throws IOException {
    InetAddress a = (local != null) ? local : InetAddress.getLoopbackAddress();
    PastryNode node = new PastryNode(ids.generateNodeId(), new InetSocketAddress(a, port), env);
    node.join((SocketNodeHandle) bootstrap);
    return node;
  }
}
