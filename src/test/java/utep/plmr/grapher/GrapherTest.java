/*
 * Starts the Grapher viewer, finds its showing frame by title, and checks that the chart panel
 * holds the tree vs. native bytes-in chart with 12 series before disposing of the frame.
 */
package utep.plmr.grapher;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;

import org.jfree.chart.ChartPanel;
import org.junit.Test;

import utep.plmr.ClientFixture;

/** The viewer opens its line chart. */
public class GrapherTest {
	@Test
	public void opensTheBytesInLineChart() throws Exception {
		Grapher.main(new String[0]);
		Frame[] fs = Frame.getFrames();
		Frame g = null;
		for (int i = 0; i < fs.length; i++)
			if ("Grapher".equals(fs[i].getTitle()) && fs[i].isShowing())
				g = fs[i];
		ChartPanel cp = (ChartPanel) ClientFixture.find(g, ChartPanel.class, null);
		assertEquals("Bytes in: tree vs. native", cp.getChart().getTitle().getText());
		assertEquals(12, cp.getChart().getXYPlot().getDataset().getSeriesCount());
		g.dispose();
	}
}
