/*
 * Opens a window showing a line chart of byte counts against node counts for twelve fixed data
 * series. The constructor builds the frame and fills an XYSeriesCollection through addData1. It
 * then wraps the collection in an XYBarDataset, passes it to JFreeChart's line-chart factory and
 * shows the chart in a ChartPanel. All values are written into the code; nothing is read from
 * outside.
 */
package utep.plmr.grapher;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 *
 * Line chart of bytes per number of nodes for several data sets.
 *
 */
public class Grapher {
  private static int ORDER_POLY = 2;
   
  public static void main(String[] args) {
      // The constructor builds and shows the window, so main keeps no reference to the object.
      new Grapher();
  }

  /**
   *  Constructor.
   *
   */
  public Grapher() {
    JFrame myFrame = new JFrame("Grapher");
    // Closing the window ends the whole JVM, not just this frame.
    myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Create dataset
    XYSeriesCollection ds = new XYSeriesCollection();
    // Add values/series to the dataset
    addData1(ds);
   
    // Create chart
    JFreeChart chart = ChartFactory.createXYLineChart(
       "Bytes in: tree vs. native", // Chart title
        "# of nodes",        // Domain axis label
        "bytes",  // Range axis label
        new XYBarDataset(ds,5), // Data
        PlotOrientation.VERTICAL, // Orientation
        true,                    // Include legend
        true,                    // Tooltips
        false                    // URLs
        );
        
    // Create Panel
    ChartPanel cp = new ChartPanel(chart,true);
    myFrame.getContentPane().add(cp);        
   
    // Show it.
    myFrame.pack();
    // pack must run before setVisible so the frame already has the chart panel's preferred size
    // when it first appears.
    myFrame.setVisible(true);
  }
   
 
  /**
   * Appends twelve series, each with points at 0, 10, 50 and 250 nodes. The order of the addSeries
   * calls sets each series' index, and with it the legend order and default colour, so KMR set 6
   * sits between KMR sets 1 and 2.
   */
  public void addData1(XYSeriesCollection ds) {
    //
    // Create/populate a series
    //
    XYSeries xys = new XYSeries("flat set 1");
        // Every series starts at the origin, so each line begins at (0, 0).
        xys.add(0,0);
        xys.add(10,107);
        xys.add(50,524);
        xys.add(250,2515);
    // Each series is added only once it is fully populated. xys is then bound to a new series, so
    // the added one is not changed again.
    ds.addSeries(xys);
   
    xys = new XYSeries("flat set 2");
        xys.add(0,0);
        xys.add(10,188);
        xys.add(50,522);
        xys.add(250,2898);
    ds.addSeries(xys);
   
    xys = new XYSeries("flat set 4");
        xys.add(0,0);
        xys.add(10,261);
        xys.add(50,1011);
        xys.add(250,4807);
       
    ds.addSeries(xys);
   
    xys = new XYSeries("flat set 5");
        xys.add(0,0);
        xys.add(10,107);
        xys.add(50,545);
        xys.add(250,2357);
       
    ds.addSeries(xys);
   
    xys = new XYSeries("flat set 6");
        xys.add(0,0);
        xys.add(10,0);
        xys.add(50,108);
        xys.add(250,220);
       
    ds.addSeries(xys);
   
    xys = new XYSeries("flat set 7");
        xys.add(0,0);
        xys.add(10,204);
        xys.add(50,977);
        xys.add(250,4455);
       
    ds.addSeries(xys);
   
    xys = new XYSeries("KMR set 1");
        xys.add(0,0);
        // Y-values are doubles, so fractional byte counts such as 16.24 are kept as given.
        xys.add(10,16.24);
        xys.add(50,28);
        xys.add(250,0);
       
    ds.addSeries(xys);
   
    xys = new XYSeries("KMR set 6");
        xys.add(0,0);
        xys.add(10,32);
        xys.add(50,33);
        xys.add(250,0);
       
    ds.addSeries(xys);
   
   
    xys = new XYSeries("KMR set 2");
        xys.add(0,0);
        xys.add(10,67);
        xys.add(50,211);
        xys.add(250,0);
       
    ds.addSeries(xys);
    xys = new XYSeries("KMR set 3");
        xys.add(0,0);
        xys.add(10,41);
        xys.add(50,96);
        xys.add(250,0);
    ds.addSeries(xys);
   
    xys = new XYSeries("KMR set 4");
        xys.add(0,0);
        xys.add(10,47);
        xys.add(50,115);
        xys.add(250,0);
    ds.addSeries(xys);
   
    xys = new XYSeries("KMR set 5");
        xys.add(0,0);
        xys.add(10,7);
        xys.add(50,31);
        xys.add(250,0);
    ds.addSeries(xys);
   
   
  }
}
