/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.p2p.commonapi;

import java.io.Serializable;

public interface Id extends Serializable {
}
