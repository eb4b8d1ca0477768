/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice;

public interface Continuation {
  public void receiveResult(Object result);

  public void receiveException(Exception result);
}
