/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.environment;

import rice.environment.params.Parameters;
import rice.selector.SelectorManager;

public class Environment {
  private Parameters params = new Parameters();
  private SelectorManager selector = new SelectorManager();

  public Environment() {
    selector.start();
  }

  public Parameters getParameters() {
    return params;
  }

  public SelectorManager getSelectorManager() {
    return selector;
  }
}
