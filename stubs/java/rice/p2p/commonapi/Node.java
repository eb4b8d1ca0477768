/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.p2p.commonapi;

import rice.environment.Environment;

public interface Node {
  public Id getId();

  public NodeHandle getLocalNodeHandle();

  public Environment getEnvironment();

  public Endpoint buildEndpoint(Application application, String instance);
}
