package utep.plmr.jfree;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;

/**
 * An XY series that additionally stores a z-value for each item.
 * <P>
 *
 */
public class XYZSeries extends XYSeries {
   /** Storage for the z-values, one per item in the series. */
   protected List Z_data;

   /**
    * Constructs a new series.
    * <P>
    * Each series must have a name (although the name can be an empty string, it cannot be
    * <code>null</code>).
    *
    * @param name  the name of the series (<code>null</code> NOT permitted).
    */
   public XYZSeries(Comparable name) {
       // z-values are kept in a separate list that must stay the same length and order as the XY
       // items.
       super(name);
       this.Z_data = new ArrayList();
   }
  
   /**
    * Adds a data item to the series.
    *
    * @param x  the x-value.
    * @param y  the y-value.
    * @param z  the z-value.
    */
  
    public void add(double x, double y, double z) {
       super.add(x,y);
       // The z-value is inserted at the index where the x-value ended up after the add. This keeps
       // it aligned with the item even when the series sorts items by x.
       int i = super.indexOf(new Double(x));
       // an equal x is added after the ones already there
       while (i + 1 < getItemCount() && getX(i + 1).doubleValue() == x) i++;
       Z_data.add(i,new Double(z));
   }

    public Double getZ(int index) {
        return (Double) Z_data.get(index);
    }
   
    /**
     * Both lists are cleared together so that z indices still match item indices afterwards.
     */
    public void clear() {
        super.clear();
        Z_data.clear();
   }
   
    /**
     * Bounds start inverted so the first z-value replaces both of them. If there are no items,
     * they stay inverted and Range refuses them, so callers pass over empty series.
     */
    public Range findZBounds() {
        double lower = Double.MAX_VALUE;
        double upper = -Double.MAX_VALUE;
        for (int i = 0; i < Z_data.size(); i++) {
            if ( ((Double)Z_data.get(i)).doubleValue() < lower)
                lower = ((Double)Z_data.get(i)).doubleValue();
           
            if ( ((Double)Z_data.get(i)).doubleValue() > upper)
                upper = ((Double)Z_data.get(i)).doubleValue();
        }
        return new Range(lower, upper);
    }
}
