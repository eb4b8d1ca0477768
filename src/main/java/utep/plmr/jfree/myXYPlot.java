package utep.plmr.jfree;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Align;

import utep.plmr.ChartPrefs;
import utep.plmr.pwhn;

/**
 * An XY plot that draws only the part of the background image that matches
 * the currently visible axis ranges.
 */
public class myXYPlot extends XYPlot {

  public myXYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
      super(dataset, domainAxis, rangeAxis, renderer);
  }
 
  protected void drawBackgroundImage(Graphics2D g2, Rectangle2D area) {
    Image backgroundImage  = super.getBackgroundImage();
    float backgroundAlpha  = super.getBackgroundAlpha();
    int   backgroundImageAlignment = super.getBackgroundImageAlignment();
        
    if (backgroundImage != null) {
      Composite originalComposite = g2.getComposite();
      // SRC with alpha replaces the pixels beneath instead of blending with them.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, backgroundAlpha));
      Rectangle2D dest = new Rectangle2D.Double(0.0, 0.0,
              backgroundImage.getWidth(null),backgroundImage.getHeight(null));
      // dest starts at the image's own size and is positioned within the plot area by the
      // alignment setting.
      Align.align(dest, area, backgroundImageAlignment);
      // image pixels cut off on each side, from the chart extent and the visible axis ranges
      ChartPrefs cp  = pwhn.cP.chart_pref;
      // The chart extent is max - min. Example: X_Min -10, X_Max 10 gives cw = 20.
      double     cw    = cp.X_Max - cp.X_Min;
      double     ch    = cp.Y_Max - cp.Y_Min;
      float      bw    = backgroundImage.getWidth(null);
      float      bh    = backgroundImage.getHeight(null);
      // These values are pixel counts to trim from the image, negative where the visible range
      // reaches past the chart's, which shrinks the image. Example: cw = 20 with a 200 px image
      // gives 10 px per unit, so a domain lower bound of -5 trims (-5 + 10) / 0.1 = 50 px from
      // the left.
      float      x_min_rat  = (float) ((this.getDomainAxis().getLowerBound() - cp.X_Min) / (cw/bw));
      float      x_max_rat  = (float) ((cp.X_Max - this.getDomainAxis().getUpperBound()) / (cw/bw));
      // Image rows grow downward, so the top trim comes from Y_Max and the bottom trim from Y_Min.
      float      y_min_rat  = (float) ((this.getRangeAxis().getLowerBound() - cp.Y_Min) / (ch/bh));
      float      y_max_rat  = (float) ((cp.Y_Max - this.getRangeAxis().getUpperBound()) / (ch/bh));
        
       // now render just a part of the background image
       g2.drawImage(backgroundImage,(int)dest.getX(), (int)dest.getY(), (int)(dest.getX()+dest.getWidth()+1),(int)(dest.getY()+dest.getHeight()+1), 
                                    Math.round(x_min_rat), Math.round(y_max_rat), 
                                    Math.round(bw-x_max_rat), Math.round(bh-y_min_rat),
                                    null);
        // setting it back
       g2.setComposite(originalComposite);
     }
  }       
}
