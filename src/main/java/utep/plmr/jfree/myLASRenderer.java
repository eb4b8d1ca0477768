/*
 * Colours each item's shape by its z-value, and leaves datasets without z-values to the standard
 * line-and-shape renderer. On the first item drawn after initialise, it reads the overall z-range
 * from the XYZSeriesCollection and caches it. Each item's z is mapped to a hue. The series paint,
 * or the fill paint, is swapped to that colour only for the parent's draw call and then restored.
 * The static colour fields are shared by every instance.
 */
package utep.plmr.jfree;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
* A line and shape renderer with Z value display support.
*/
public class myLASRenderer extends XYLineAndShapeRenderer {
   /**
    * Hue in degrees for the lowest z; 120 is green on the HSB wheel.
    */
   public static int LowerColorBound = 120;
   public static int UpperColorBound = 0;
   /**
    * Degrees of hue the full z-range spans. With direction -1, hues run from 120 at the lowest z
    * down to 0, red, at the highest.
    */
   public static int ColorRange      = 120;
    public int direction              = -1;
    /**
     * Cached z-range, valid only while DomainBoundsInitialised is true.
     */
    private double LowerDatasetBound;
    private double UpperDatasetBound;
    private boolean DomainBoundsInitialised = false;
   /**
    * Default constructor.
    *
    * @param lines  draw lines (<code>true</code> or <code>false</code>);
    * @param shapes  draw shapes (<code>true</code> or <code>false</code>);
    */
   public myLASRenderer(boolean lines, boolean shapes) {
       super(lines, shapes);
   }

    /**
     * In this renderer the secondary pass draws the shape for one item, so only shapes take the z
     * colour; lines keep the series paint.
     */
    protected void drawSecondaryPass(Graphics2D g2, XYPlot plot,
                                     XYDataset dataset, int pass, int series, int item,
                                     ValueAxis domainAxis, Rectangle2D dataArea, ValueAxis rangeAxis,
                                     CrosshairState crosshairState,
                                     EntityCollection entities) {


        if (!(dataset instanceof XYZDataset)) {
            super.drawSecondaryPass(g2, plot, dataset, pass, series, item,
                                    domainAxis, dataArea, rangeAxis, crosshairState, entities);
        } else {

            XYZDataset xyz = (XYZDataset)dataset;
            if (!DomainBoundsInitialised) {
                // The cast requires an XYZSeriesCollection; any other XYZDataset throws
                // ClassCastException here.
                Range r        = ((XYZSeriesCollection)xyz).findZBounds();
                LowerDatasetBound  = r.getLowerBound();
                UpperDatasetBound  = r.getUpperBound();
                DomainBoundsInitialised = true;
            }
            double z    = xyz.getZValue(series, item);
            // p is z's fraction of the z-range. Example: range 0..10, z = 5 gives 0.5, then 0.5 ×
            // 120 = 60, and 120 - 60 = 60, which is yellow.
            // all z equal: every item takes the lower bound's hue
            float  p    = (UpperDatasetBound > LowerDatasetBound) ? (float)(z - LowerDatasetBound)/(float)(UpperDatasetBound - LowerDatasetBound) : 0f;
            // z at the top of its range gives p = 1, then 120, and 120 + 120 × -1 = 0, which is
            // red.
            p  *= ColorRange;
            p   = LowerColorBound + (p*direction);
            // Wrapping keeps the hue within 0..360 for other bound and direction settings. For
            // example, 300 + 120 = 420 becomes 60.
            if (p < 0f) {
                p += 360f;
            }
            else if (p > 360f) {
                p -= 360f;
            }
            // getHSBColor takes hue as a fraction from 0 to 1; saturation and brightness are full.
            Paint paint = Color.getHSBColor(p/360f,1f,1f);
            Paint old;


            // set the z-coord color paint
            if (super.getUseFillPaint()) {
                old = super.getSeriesFillPaint(series);
                // Passing false changes the paint without firing a change event, so the temporary
                // swap does not trigger a redraw.
                super.setSeriesFillPaint(series,paint,false);
            }
            else {
                old = super.getSeriesPaint(series);
                super.setSeriesPaint(series,paint,false);
            }



            // default
            super.drawSecondaryPass(g2, plot,
                                        dataset, pass, series, item,
                                        domainAxis, dataArea, rangeAxis,
                                        crosshairState, entities);

            // set back the old color paint
            if (super.getUseFillPaint()) {
                // Restoring the saved paint keeps the swap limited to this item. Otherwise the
                // last item's colour would remain as the series colour for the legend and later
                // drawing.
                super.setSeriesFillPaint(series,old,false);
            }
            else {
                super.setSeriesPaint(series,old,false);
            }
        }
    }


    public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea,
                                          XYPlot plot, XYDataset data,
                                          PlotRenderingInfo info) {
        // always re-init
        DomainBoundsInitialised = false;
        // Clearing the flag makes the z-range be read again from the current data on each chart
        // draw.
        return super.initialise(g2,dataArea,plot,data,info);
    }
}
