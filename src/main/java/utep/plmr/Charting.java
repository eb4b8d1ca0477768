/*
 * Builds JFreeChart charts with an empty dataset for a numeric chart type, then refills that
 * dataset, a text area or a JGraph from the visible runs in pwhn.cP.Res_Content. createChart hands
 * back the chart and the dataset it draws from. updateChart later casts that same dataset
 * according to pwhn.cP.Res_Method, so both calls must use the same type number. Run data is parsed
 * line by line as "(x,y[,z])" tuples, and each series is painted with its run's color. Graph types
 * 12 to 14 build cells through JGHelper's static fields, which setThings resets for each run.
 */
package utep.plmr;

import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.urls.StandardXYZURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphModel;

import utep.plmr.jfree.XYZSeries;
import utep.plmr.jfree.XYZSeriesCollection;
import utep.plmr.jfree.myLASRenderer;
import utep.plmr.jfree.myXYPlot;

public class Charting {
  
  /** The default title for all charts.*/
  public static final String DEF_CHART_TITLE = "PWHN Query Results";
  
  /** The default domain axis label for all XY charts.*/
  public static final String DEF_DOM_TXT = "Domain";
  
  /** The default range axis label for all XY charts.*/
  public static final String DEF_RNG_TXT = "Range";
  
  /**
   * Returns a two-element array: index 0 is the chart, index 1 is the empty dataset it reads. For
   * types 1 to 4 and 11 the chart sees the XYSeriesCollection through an XYBarDataset view, so
   * series added to the returned collection later appear in the chart. Type 10, types 12 to 14 and
   * any unlisted number return two nulls.
   */
  public static Object[] createChart(int iType, Dataset Res_dataSet, JFreeChart Res_chart, ChartPanel Res_chartPanel) {
    JFreeChart chart = null;
    Object dataSet = null;
    Object[] ret_arr = new Object[2];
    
    switch (iType) {
      case 1: // XY bar
        dataSet = new XYSeriesCollection();
        chart = ChartFactory.createXYBarChart(DEF_CHART_TITLE,DEF_DOM_TXT,false,DEF_RNG_TXT,new XYBarDataset((XYDataset) dataSet,0.5),PlotOrientation.VERTICAL,true,true,false);
        break;
      case 2: // XY line
        dataSet = new XYSeriesCollection();
        chart = ChartFactory.createXYLineChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,new XYBarDataset((XYDataset) dataSet,1.0),PlotOrientation.VERTICAL,true,true,false);
        break;
      case 3: // XY scatter
        dataSet = new XYSeriesCollection();
        chart = ChartFactory.createScatterPlot(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,new XYBarDataset((XYDataset) dataSet,1.0),PlotOrientation.VERTICAL,true,true,false);
        break;
      case 4: // XY area
        dataSet = new XYSeriesCollection();
        chart = ChartFactory.createXYAreaChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,new XYBarDataset((XYDataset) dataSet,1.0),PlotOrientation.VERTICAL,true,true,false);
        break;
      case 5: // XYZ bubble
        dataSet = new XYZSeriesCollection();
        chart = ChartFactory.createBubbleChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,(XYZDataset) dataSet,PlotOrientation.VERTICAL,true,true,false);
        // Types 5 and 6 take the axes and renderer from a factory-built chart, then rebuild the
        // chart around a myXYPlot. Only the title text and a legend are carried over.
        myXYPlot myPlot = new myXYPlot((XYDataset) dataSet,chart.getXYPlot().getDomainAxis(),chart.getXYPlot().getRangeAxis(),chart.getXYPlot().getRenderer());
        myPlot.setOrientation(PlotOrientation.VERTICAL);
        chart = new JFreeChart(chart.getTitle().getText(),JFreeChart.DEFAULT_TITLE_FONT,myPlot,true);
        break;
      case 6: // XYZ lat/lon scatter
        dataSet = new XYZSeriesCollection();
        chart = ChartFactory.createScatterPlot(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,(XYZDataset) dataSet,PlotOrientation.VERTICAL,true,true,false);
        // Tool-tip and URL generators are set on the replacement renderer because it does not come
        // from ChartFactory.
        XYItemRenderer renderer = new myLASRenderer(false,true);
        renderer.setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
        renderer.setURLGenerator(new StandardXYZURLGenerator());        
        myXYPlot p = new myXYPlot((XYDataset) dataSet,chart.getXYPlot().getDomainAxis(),chart.getXYPlot().getRangeAxis(),renderer);
        p.setOrientation(PlotOrientation.VERTICAL);
        chart = new JFreeChart(chart.getTitle().getText(),JFreeChart.DEFAULT_TITLE_FONT,p,true);
        break;
      case 7: // category bar
        dataSet = new DefaultCategoryDataset();
        chart = ChartFactory.createBarChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,(CategoryDataset) dataSet,PlotOrientation.VERTICAL,true,true,false);
        break;      
      case 8: // category line
        dataSet = new DefaultCategoryDataset();
        chart = ChartFactory.createLineChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,(CategoryDataset) dataSet,PlotOrientation.VERTICAL,true,true,false);
        break;
      case 9: // category area
        dataSet = new DefaultCategoryDataset();
        chart = ChartFactory.createAreaChart(DEF_CHART_TITLE,DEF_DOM_TXT,DEF_RNG_TXT,(CategoryDataset) dataSet,PlotOrientation.VERTICAL,true,true,false);
        break;
      case 11: // delay histogram
        dataSet = new XYSeriesCollection();
        chart = ChartFactory.createXYLineChart("RTT vs. payloads histogram","Link delay / ms", "Payload / byte",new XYBarDataset((XYDataset) dataSet,1.0),PlotOrientation.VERTICAL,true,true,false);
        break;
    }
    ret_arr[0] = chart;
    ret_arr[1] = dataSet;
    return ret_arr;
  }
  
  /**
   * Dispatches on pwhn.cP.Res_Method, not on a parameter. Res_dataSet and Res_chart must be the
   * pair createChart built for that type, or the casts below throw ClassCastException. Only rows
   * whose run is bVisible are used. Types 0 to 9 also need non-null Data, and types 10 to 14 need
   * a non-null pi.
   */
  public static void updateChart(JFrame myFrame,Dataset Res_dataSet, JFreeChart Res_chart, ChartPanel Res_chartPanel,JTextArea jta5, JGraph Res_graph) {
    switch (pwhn.cP.Res_Method) {
      case 0: // raw results as text
        jta5.setText("");
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          if (ri.bVisible && ri.Data!=null){
            jta5.append(ri.getInfos());
            String[] d = ri.Data.split("\n");
            for (int j=0;j<d.length;j++) {
              // The pattern accepts a line made only of printable and whitespace characters. Each
              // line that fails adds one "<binary data>" marker before the run's text. Every line
              // is still printed by the loop below.
              if (!d[j].matches("^(\\p{Print}|\\p{Space})*$")) {
                jta5.append("<binary data>\n");
              }
            }
            for (int j=0;j<d.length;j++) { jta5.append(d[j]+"\n"); }
            jta5.append("\n");
          }
        } 
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        ((XYSeriesCollection) Res_dataSet).removeAllSeries();
        XYItemRenderer xyir = ((XYPlot) Res_chart.getPlot()).getRenderer();
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          if (ri.bVisible && ri.Data!=null){        
            XYSeries ds = new XYSeries(ri.Name);
            String[] d = ri.Data.split("\n");
            for (int j=0;j<d.length;j++) {
              String item = d[j];
              // Each line is expected to look like "(x,y)": the first and last characters are
              // dropped before splitting on commas. A shorter line (no data yet, a blank line) is
              // skipped.
              if (item.length() < 2) continue;
              // Example: "(3.5,7)" becomes "3.5,7", which splits into x=3.5 and y=7.
              item = item.substring(1,item.length()-1);
              String[] items = item.split(",");
              // A line with no comma or with a non-number shows one dialog and is left out. The
              // remaining lines and runs are still processed.
              try {
                double x = Double.valueOf(items[0]).doubleValue();
                double y = Double.valueOf(items[1]).doubleValue();
                ds.add(x,y);
              } catch (Exception e) { JOptionPane.showMessageDialog(myFrame,"Error converting fields to numbers."); }
            }  
            ((XYSeriesCollection) Res_dataSet).addSeries(ds);
            // The new series was just appended, so its index is the count minus one. Colors are
            // bound by position, not by name.
            xyir.setSeriesPaint(((XYSeriesCollection) Res_dataSet).getSeriesCount()-1,ri.runColor);
          }
        }
        break;
      case 5:
      case 6:
        ((XYZSeriesCollection) Res_dataSet).removeAllSeries();
        xyir = ((XYPlot) Res_chart.getPlot()).getRenderer();
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          if (ri.bVisible && ri.Data!=null){
            XYZSeries xs = new XYZSeries(ri.Name);
            String[] d = ri.Data.split("\n");
            for (int j=0;j<d.length;j++) {
              String item = d[j];
              if (item.length() < 2) continue;
              item = item.substring(1,item.length()-1);
              String[] items = item.split(",");
              try {
                // x and y are rounded to ints, and z defaults to 1. Example: "(2.6,4.4)" gives
                // x=3, y=4, z=1. "(2.6,4.4,9)" gives z=9.
                int x = (int) Math.round( Double.valueOf(items[0]).doubleValue());
                int y = (int) Math.round( Double.valueOf(items[1]).doubleValue());
                double z = 1;
                if (items.length>2) { z = Double.valueOf(items[2]).doubleValue(); }
                xs.add(x,y,z);
              } catch (Exception ex) { JOptionPane.showMessageDialog(myFrame,"Error converting fields to numbers."); }
            }
            ((XYZSeriesCollection) Res_dataSet).addSeries(xs);
            xyir.setSeriesPaint(((XYZSeriesCollection) Res_dataSet).getSeriesCount()-1,ri.runColor);
          }
        }
        break;      
      case 7:
      case 8:
      case 9:
        DefaultCategoryDataset cs = (DefaultCategoryDataset) Res_dataSet;
        cs.clear();
        CategoryItemRenderer ciir = ((CategoryPlot) Res_chart.getPlot()).getRenderer();
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          if (ri.bVisible && ri.Data!=null){
            String ser = ri.Name;
            String[] d = ri.Data.split("\n");
            for (int j=0;j<d.length;j++) {
              String item = d[j];
              if (item.length() < 2) continue;
              item = item.substring(1,item.length()-1);
              String[] items = item.split(",");
              // items[0] is kept as the category key string and items[1] is the value. Parse
              // errors are not caught here and propagate to the caller.
              double y = Double.valueOf(items[1]).doubleValue();
              cs.addValue(y,ser,items[0]);
            }
            // The run is assumed to be the last row. If a run's Name already exists as a row key,
            // addValue writes into that existing row and the row count does not grow.
            int index = cs.getRowCount()-1;
            ciir.setSeriesPaint(index,ri.runColor);
          }
        }
        break;
      case 10: // path meta data as text
        jta5.setText("");
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          // Prints each run's path tree from pi, not its Data.
          if (ri.bVisible && ri.pi!=null){
            jta5.append(ri.getInfos());
            jta5.append(ri.pi.toString());            
          }
        } 
        break;
      case 11:
        ((XYSeriesCollection) Res_dataSet).removeAllSeries();
        xyir = ((XYPlot) Res_chart.getPlot()).getRenderer();
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);            
          if (ri.bVisible && ri.pi!=null){        
            XYSeries ds = new XYSeries(ri.Name);            
            // The visitor walks the whole pi tree and fills ht, which maps Double keys to Double
            // counts, and records max.
            Visitors.DelayHistoVisitor dhv = (new Visitors()).new DelayHistoVisitor();
            JGHelper.traversePath(ri.pi,dhv,0);
            double max = dhv.max;
            // Sized max+1 so index (int)max is valid. Keys are truncated by intValue, so a key of
            // 3.7 is summed into bucket 3.
            double[] values = new double[((int) max)+1];
            Enumeration e = dhv.ht.keys();
            while (e.hasMoreElements()) {
              try {
                Double k = (Double) e.nextElement();
                int x = k.intValue();
                double y = ((Double) dhv.ht.get(k)).doubleValue();
                values[x] += y;
              } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(myFrame,"Error while traversing path.");
                // Returning here abandons the remaining runs, and the repaint at the end of the
                // method never happens.
                return;
              }
            }
            // cumulative sum from the largest delay downwards
            double running = 0;
            // Each point j is the total of all buckets at or above j. Example: values {2,0,5} with
            // max=2 give points (2,5), (1,5) and (0,7).
            for (int j=(int) max;j>=0;j--) {
              running += values[j];
              ds.add(j,running);
            }
            ((XYSeriesCollection) Res_dataSet).addSeries(ds);
            xyir.setSeriesPaint(((XYSeriesCollection) Res_dataSet).getSeriesCount()-1,ri.runColor);              
          }
        }
        break;
      case JGHelper.WORLD_MAP_2D:      
      case JGHelper.FTT_TREE:
      case JGHelper.LEFT_TREE:    
        // A fresh model replaces whatever graph was shown before.
        DefaultGraphModel gm = new DefaultGraphModel(); 
        Res_graph.setModel(gm);        
        // The first run passes 0, which makes setThings reset Y_START to 5. For tree types, each
        // later run shifts Y_START down by the previous tree's height, (max_level+1)*Y_STEP. A
        // tree reaching level 2 adds 171 pixels, so trees stack vertically.
        int y_inc = 0;
        for (int i = 0;i<pwhn.cP.Res_Content.atm.getRowCount();i++) {
          RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(i);
          if (ri.bVisible && ri.pi!=null){
            JGHelper.setThings(ri.runColor,ri.pi.numNodes,pwhn.cP.Res_Method,y_inc);
            if (pwhn.cP.Res_Method == JGHelper.WORLD_MAP_2D) {
              // The world map places cells from lat/lon, and rec_createCells recurses into the
              // children itself. y_inc stays unchanged.
              JGHelper.rec_createCells(ri.pi,null,pwhn.cP.Res_Method,0,0);
            } else {
              JGHelper.DFS_createGraph(ri.pi,null,pwhn.cP.Res_Method,0);
              y_inc = ((JGHelper.max_level+1)*JGHelper.Y_STEP);
            }
            // Each run is inserted on its own because the next setThings call replaces ar, atts
            // and cs.
            gm.insert(JGHelper.ar.toArray(),JGHelper.atts,JGHelper.cs, null, null);
          }        
        }
        break;
    }
    // Runs after every method type, including unknown ones. Res_chartPanel must be non-null even
    // for the text and graph types.
    ChartPrefs.show_prefs(false);
    myFrame.repaint();
    Res_chartPanel.repaint();
  }
}
