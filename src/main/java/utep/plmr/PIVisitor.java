package utep.plmr;

import utep.plmr.server.PathInfo;

/**
 * Callback for each node of a path tree walked by JGHelper.traversePath.
 */
public interface PIVisitor {
  
  /*
   * Visits a path info
   * 
   * @param p the current path info
   * @param level the depth-level of this path info
   */
  public void visitPI(PathInfo p, int level);
  
}
