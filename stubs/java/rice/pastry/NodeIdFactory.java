/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry;

public interface NodeIdFactory {
  public Id generateNodeId();
}
