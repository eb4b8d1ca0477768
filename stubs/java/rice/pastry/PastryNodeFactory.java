/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry;

import java.io.IOException;

public abstract class PastryNodeFactory {
  public abstract PastryNode newNode(NodeHandle bootstrap) throws IOException;
}
