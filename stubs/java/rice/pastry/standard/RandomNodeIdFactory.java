/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry.standard;

import java.security.SecureRandom;

import rice.environment.Environment;
import rice.pastry.Id;
import rice.pastry.NodeIdFactory;

public class RandomNodeIdFactory implements NodeIdFactory {
  private SecureRandom rnd = new SecureRandom();

  /**
   * Ignores env, unlike FreePastry's, which draws from env's RandomSource.
   */
  public RandomNodeIdFactory(Environment env) {
  }

  public Id generateNodeId() {
    byte[] b = new byte[Id.IdBitLength / 8];
    rnd.nextBytes(b);
    return Id.build(b);
  }
}
