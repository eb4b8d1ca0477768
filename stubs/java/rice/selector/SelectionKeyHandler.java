/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.selector;

import java.nio.channels.SelectionKey;

public class SelectionKeyHandler {
  /**
   * Empty here; FreePastry's defaults throw UnsupportedOperationException instead.
   */
  public void accept(SelectionKey key) {}

  public void connect(SelectionKey key) {}

  public void read(SelectionKey key) {}

  public void write(SelectionKey key) {}
}
