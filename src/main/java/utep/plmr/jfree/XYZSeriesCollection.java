package utep.plmr.jfree;

import org.jfree.data.Range;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * Collection of XYZSeries objects.
 */
public class XYZSeriesCollection extends XYSeriesCollection implements XYZDataset {
   /**
    * Constructs an empty dataset.
    */
   public XYZSeriesCollection() {
       // Passing null leaves the collection without any series.
       this(null);
   }

   /**
    * Constructs a dataset. If <code>series</code> is not <code>null</code>, the
    * <code>XYZSeries</code> object is added to the dataset.
    *
    * @param series the series (<code>null</code> permitted);
    */
   public XYZSeriesCollection(XYZSeries series) {
       super(series);
   }
  
    /**
     * Returns the Z-value for an item within a series.
     *
     * @param series  the series (zero-based index).
     * @param item  the index (zero-based) of the required item.
     *
     * @return the value.
     */
    public Number getZ(int series, int item) {
        // The cast requires every series in this collection to be an XYZSeries. Adding a plain
        // XYSeries makes this throw ClassCastException.
        XYZSeries ts = (XYZSeries) getSeries(series);
        return ts.getZ(item);
    }

    /**
     * Returns the Z-value for an item within a series.
     *
     * @param series  the series (zero-based index).
     * @param item  the index (zero-based) of the required item.
     *
     * @return the value.
     */
    public double getZValue(int series, int item) {
        XYZSeries ts = (XYZSeries) getSeries(series);
        Double value = ts.getZ(item);
        return value.doubleValue();
    }
   
    /**
     * Merges each series' z-range into one overall range, which the renderer uses as the span for
     * its colour scale. Series with no items have no z-range and are passed over.
     */
    public Range findZBounds() {
        double lower = Double.MAX_VALUE;
        double upper = -Double.MAX_VALUE;
        for (int i = 0; i < super.getSeriesCount(); i++) {
            if (super.getSeries(i).getItemCount() == 0) continue;
            Range r = ((XYZSeries)super.getSeries(i)).findZBounds();
            if ( r.getLowerBound() < lower)
                lower = r.getLowerBound();
           
            if ( r.getUpperBound() > upper)
                upper = r.getUpperBound();
        }
        return new Range(lower, upper);
    }
}
