package utep.plmr;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

import utep.plmr.server.PathInfo;

/**
 * Lays out PathInfo trees as JGraph cells using static state, which setThings resets before each
 * tree. This state is not thread-safe.
 */
public class JGHelper {

  /** The font size. */  
  public static final int FONT_SIZE = 2;
  
  /** The width of cell's rectangle. */
  public static final int CELL_WID = 20;
  
  /** The height of cell's rectangle. */
  public static final int CELL_HEI = 7;
  
  /** The number of pixels to offset the x position of the next cell. */
  public static final int X_STEP = 70;
  
  /** The number of pixels to offset the y position of the next cell. */
  public static final int Y_STEP = 57; 
  
  /** The left offset (pixel number) of a tree. */
  public static int X_START = 5;
  
  /** The upper offset (pixel number) of a tree. */
  public static int Y_START = 5;
  
  /** The tree scale of a font, tree cells, etc. */
  public static int TREE_SCALE = 1;
  
  /** The constant indicating a Word Map 2D graph. */
  public static final int WORLD_MAP_2D=12;
    
  /** The constant indicating a FTT graph. */
  public static final int FTT_TREE=13;
    
  /** The constant indicating a Left tree graph. */
  public static final int LEFT_TREE=14;  
    
  /** The color of a new tree. */
  public static Color c;
  
  /** The arraylist which will relate to the available ports/nodes. */
  public static ArrayList ar;
  
  /** The cells to connect. */
  public static ConnectionSet cs;
  
  /** The attributes to apply to all cells and edges. */
  public static Map atts;

  /** Defines the arrow for the edges. */
  public static AttributeMap arrowStyle;
  
  /** The array where to store the next x-offset for every tree level. */
  public static int[] level_xs;
  
  /** The maximum level, already reached (0 is the root). */
  public static int max_level; 
  
  /**
   * Must be called before each tree is built. max only sizes the cell list. A y_inc of 0 resets
   * Y_START to 5, otherwise trees accumulate downward. Types above 12 (FTT and left trees) are
   * drawn at three times scale.
   */
  public static void setThings(Color color,int max,int type,int y_inc) {
    cs = new ConnectionSet();
    atts = new Hashtable();
    ar = new ArrayList(max);
    // arrow style stuff
    JGHelper.arrowStyle = new AttributeMap();
    GraphConstants.setLineBegin(JGHelper.arrowStyle, 2);
    GraphConstants.setBeginFill(JGHelper.arrowStyle, true);
    GraphConstants.setLineWidth(JGHelper.arrowStyle, 1.f);
    GraphConstants.setLineColor(JGHelper.arrowStyle, color);
    GraphConstants.setForeground(JGHelper.arrowStyle, color);
    GraphConstants.setFont(JGHelper.arrowStyle, GraphConstants.DEFAULTFONT.deriveFont(Font.PLAIN,10));
    JGHelper.level_xs = null;
    JGHelper.c = color;
    JGHelper.max_level = 0;
    JGHelper.Y_START += y_inc;
    if (y_inc==0) { JGHelper.Y_START = 5; }
    if (type>WORLD_MAP_2D) { JGHelper.TREE_SCALE = 3; }
    else { JGHelper.TREE_SCALE = 1; }
  }
  
  /**
   * Creates a graph based on a path
   * 
   * @param p the first PathInfo in the path
   * @param parent the parent cell
   * @param level the depth-level in the tree
   */
  public static void DFS_createGraph(PathInfo p, DefaultGraphCell parent,int type,int level) {
    // level_xs is sized by the root's numNodes, so the depth must stay below the node count.
    if (JGHelper.level_xs==null) {
      JGHelper.level_xs = new int[p.numNodes];
      for (int l=0;l<JGHelper.level_xs.length;l++) JGHelper.level_xs[l]=X_START;
    }
    if (level>JGHelper.max_level) { JGHelper.max_level=level; }
    
    switch(type) {
      case FTT_TREE:
        // Cells at a depth sit side by side, each X_STEP right of the last; y is Y_START plus
        // level times Y_STEP.
        DefaultGraphCell dgc = rec_createCells(p,parent,type,JGHelper.level_xs[level],JGHelper.Y_START+(level*JGHelper.Y_STEP));
        JGHelper.level_xs[level] += X_STEP;
        for (int j=0;j<p.children.length;j++) {
          DFS_createGraph(p.children[j],dgc,type,level+1);
        }
        break;
      case LEFT_TREE:
        dgc = rec_createCells(p,parent,type,JGHelper.level_xs[level],JGHelper.Y_START+(level*JGHelper.Y_STEP));
        JGHelper.level_xs[level] += X_STEP;
        // Re-enters the same node one level deeper, then visits the child counted from the end, so
        // child n-1-level hangs at depth level+1.
        if (level<p.children.length) {
          DFS_createGraph(p,dgc,type,level+1);
          DFS_createGraph(p.children[p.children.length-1-level],dgc,type,level+1);
        }
        break;
    }    
  }  

  /**
   * This function does the work of creating the cells along the path
   * 
   * @param p the path info for this cell
   * @param parent the parent cell
   * @param x the x position of the cell
   * @param y the y position of the cell
   * @return the new cell created
   */
  public static DefaultGraphCell rec_createCells(PathInfo p, DefaultGraphCell parent, int type, int x, int y) {    
    DefaultGraphCell gc = new DefaultGraphCell(p.node_IP.getHostAddress());
    JGHelper.ar.add(gc);
    AttributeMap map = new AttributeMap();    
    GraphConstants.setBorder(map,BorderFactory.createRaisedBevelBorder());
    GraphConstants.setBackground(map,JGHelper.c.darker().darker());
    GraphConstants.setGradientColor(map,JGHelper.c.brighter().brighter().brighter());
    GraphConstants.setForeground(map,Color.white);
    GraphConstants.setFont(map,GraphConstants.DEFAULTFONT.deriveFont(Font.PLAIN,JGHelper.FONT_SIZE*JGHelper.TREE_SCALE));
    GraphConstants.setOpaque(map,true); // needed to color background
    if (type == JGHelper.WORLD_MAP_2D) {
      // Maps longitude and latitude to pixels at 8 per degree, e.g. lon 0, lat 0 gives (1440,720);
      // a missing value keeps the passed position.
      if (p.lon!=null) { x = Math.round((Float.parseFloat(p.lon)+180)*MainWindow.GRPH_BACKGR_SCALE); }
      if (p.lat!=null) { y = Math.round((Float.parseFloat(p.lat)*-1+90)*MainWindow.GRPH_BACKGR_SCALE); }
    }
    GraphConstants.setBounds(map,map.createRect(x,y,JGHelper.CELL_WID*JGHelper.TREE_SCALE,JGHelper.CELL_HEI*JGHelper.TREE_SCALE));
    
    JGHelper.atts.put(gc,map);    
    // Port order matters: child 0 is incoming, child 1 outgoing, and the edge runs from the
    // parent's port 0 to this cell's port 1.
    gc.addPort(null,"incoming/Center");
    // we connect the parent to the child
    if (parent!=null) {
      gc.addPort(null,"outgoing/Center");
      // The edge label is the delay to the parent.
      DefaultEdge edge = new DefaultEdge(new Long(p.delay2parent));
      JGHelper.cs.connect(edge,parent.getChildAt(0),gc.getChildAt(1));
      JGHelper.ar.add(edge);
      JGHelper.atts.put(edge,JGHelper.arrowStyle);        
    }
    if (type == JGHelper.WORLD_MAP_2D) {
      for (int j=0;j<p.children.length;j++) {
        // Only the world map recurses here; tree types recurse through DFS_createGraph.
        rec_createCells(p.children[j],gc,type,0,0);
      }
    }
    return gc;
  }
  
  /**
   * Pre-order depth-first walk; the root is level 0.
   */
  public static void traversePath(PathInfo p, PIVisitor pv, int level) {
    pv.visitPI(p,level);
    for (int j=0;j<p.children.length;j++) {
      traversePath(p.children[j],pv,level+1);
    }
  } 
}
