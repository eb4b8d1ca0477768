/*
 * Exercises the Result tab over runs added straight into the project. The tests cover the text
 * view and chart types chosen by their index in jcc5, and the path views built from a hand-made
 * three-node PathInfo tree. They also cover the Chart Preferences dialog, saving pictures and
 * projects through file choosers, and the Runs menu's delete, save and series/category exchange.
 * Each test begins by replacing the project through runs.
 */
package utep.plmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static utep.plmr.ClientFixture.*;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.junit.BeforeClass;
import org.junit.Test;

import utep.plmr.jfree.XYZSeriesCollection;
import utep.plmr.server.PathInfo;

/** The Result tab's views, Chart Prefs, pictures, project files and the Runs menu. */
public class ResultViewsTest {
	@BeforeClass
	public static void client() throws Exception {
		start();
	}

	/** A fresh project with runs of these data, as the runners add them. */
	static void runs(final String[] data) throws Exception {
		edt(new Runnable() {
			public void run() {
				pwhn.cP = new Project();
				MainWindow.updateWndFields();
				// A new Project holds two sample runs; deleting index 1 before index 0 keeps both
				// indexes valid and leaves the collection empty.
				pwhn.cP.Res_Content.delRun(1);
				pwhn.cP.Res_Content.delRun(0);
				// Runs are named r0, r1 and so on, and the 10 shows as their Time in the text
				// view.
				for (int i = 0; i < data.length; i++)
					pwhn.cP.Res_Content.addRun("r" + i, data[i], 10, 0, 1, 1);
			}
		});
	}

	/**
	 * Selecting an index in jcc5 switches the Result view; the tests use 0 for text, 1–4 for XY
	 * charts, 5–6 for XYZ charts, 7–9 for category charts, 10 for path text, 11 for payload by
	 * delay and 12–14 for graphs.
	 */
	static void view(final int i) throws Exception {
		edt(new Runnable() {
			public void run() {
				MainWindow.jcc5.setSelectedIndex(i);
			}
		});
	}

	/** root (lon 0, lat 0) with two children, 10 ms and 20 ms away, 5 and 7 bytes */
	static PathInfo path() throws Exception {
		PathInfo[] kids = new PathInfo[2];
		for (int i = 0; i < 2; i++) {
			// Child ids are null and child arrays empty, so the path text prints null for the id.
			kids[i] = new PathInfo(InetAddress.getByName("127.0.0." + (i + 2)), null, new PathInfo[0], 0);
			kids[i].delay2parent = 10 * (i + 1);
			kids[i].payload_size = 5 + 2 * i;
			kids[i].lon = "" + (10 * (i + 1));
			kids[i].lat = "-10";
		}
		PathInfo root = new PathInfo(InetAddress.getByName("127.0.0.1"), null, kids, 0);
		root.lon = "0";
		root.lat = "0";
		// numNodes counts the root and both children, and the root's 12 bytes equal 5 + 7.
		root.numNodes = 3;
		root.ringSize = 3;
		root.payload_size = 12;
		return root;
	}

	static void addPathRun() throws Exception {
		final PathInfo p = path();
		edt(new Runnable() {
			public void run() {
				pwhn.cP.Res_Content.addRun("tree", "(1,2)".getBytes(), 50, 2, 3, 3, p, 12);
			}
		});
	}

	@Test
	public void resultsAndPathsAsText() throws Exception {
		runs(new String[] { "(1,2)\n(3,4)" });
		addPathRun();
		view(0);
		String t = MainWindow.jta5.getText();
		assertTrue(t, t.startsWith("'r0':\nTime:\t\t10\n"));
		assertTrue(t, t.contains("(3,4)\n"));
		view(10);
		// The figures come from 24 bytes over 3 links (8.0), 24 bytes over 29 ms (0.8276) and 29
		// ms over 3 links (9.667).
		t = MainWindow.jta5.getText();
		assertTrue(t, !t.contains("'r0'"));
		// Visitors' figures: 3 links of 12+5+7 bytes, delays -1+10+20, one inner node of fan-in 2
		assertTrue(t, t.contains("Avg. bytes/link:\t8.0\nAvg. bytes/msec:\t0.82758623\nAvg. link delay:\t9.666667\n"
				+ "Avg. fan-in:\t\t2.0\nAvg. path length:\t1.0\n"));
		// Children print one tab deeper in PathInfo's text format.
		assertTrue(t, t.contains("\t/127.0.0.3 null (20,-10) nodes:1 ring:0 delay:20ms payload:7B\n"));
	}

	@Test
	public void everyChartTypeOnDataOfItsShape() throws Exception {
		runs(new String[] { "(1,2)\n(3,4)", "(5,6)" });
		// Views 1–4 all build one XY series per run; Y of item 1 in series 0 is the 4 of (3,4).
		for (int i = 1; i <= 4; i++) {
			view(i);
			XYSeriesCollection ds = (XYSeriesCollection) MainWindow.Res_dataSet;
			assertEquals(2, ds.getSeriesCount());
			assertEquals(4.0, ds.getSeries(0).getY(1).doubleValue(), 0);
			assertEquals(pwhn.cP.Res_Content.getRun(1).runColor,
					((XYPlot) MainWindow.Res_chart.getPlot()).getRenderer().getSeriesPaint(1));
		}
		// the run table's show box hides a run
		pwhn.cP.Res_Content.atm.setValueAt(Boolean.FALSE, 0, 0);
		assertEquals(1, ((XYSeriesCollection) MainWindow.Res_dataSet).getSeriesCount());
		// a run still without data, as while a Flat: native run with Agg is under way
		edt(new Runnable() {
			public void run() {
				// A run added and then updated with null data still yields a series, so r1 and it
				// make two.
				pwhn.cP.Res_Content.addRun("running", (String) null, 0, 1, 3, 0);
				try {
					pwhn.cP.Res_Content.updateRun(2, null, 5, 1, 4, 2);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(2, ((XYSeriesCollection) MainWindow.Res_dataSet).getSeriesCount());

		// beside a shown run with empty data, as a stopped run leaves it
		runs(new String[] { "(1,2,3)\n(2,2,8)", "" });
		for (int i = 5; i <= 6; i++) {
			view(i);
			XYZSeriesCollection ds = (XYZSeriesCollection) MainWindow.Res_dataSet;
			// In (x,y,z) data the z of item 1 in series 0 is the 8 of (2,2,8), and the empty run
			// gives a series with no items.
			assertEquals(8.0, ds.getZValue(0, 1), 0);
			assertEquals(0, ds.getItemCount(1));
			// drawn on the event thread, as the chart panel paints it
			edt(new Runnable() {
				public void run() {
					MainWindow.Res_chart.createBufferedImage(400, 300);
				}
			});
		}
		runs(new String[] { "(a,1)\n(b,2)", "(a,3)\n(b,4)" });
		for (int i = 7; i <= 9; i++) {
			view(i);
			DefaultCategoryDataset ds = (DefaultCategoryDataset) MainWindow.Res_dataSet;
			// Each run is a series and each first field a category, so r1 has 4 at category b.
			assertEquals(4.0, ds.getValue("r1", "b").doubleValue(), 0);
		}
	}

	@Test
	public void pathViewsAndGraphZoom() throws Exception {
		runs(new String[0]);
		addPathRun();
		view(11);
		// cumulative payload from the largest delay down: 7 at 20 ms, 7+5 from 10 ms on
		XYSeriesCollection ds = (XYSeriesCollection) MainWindow.Res_dataSet;
		// 21 items, one per ms from 0 to 20: items 0–10 hold 5 + 7 = 12, and items 11–20 only the
		// 7 of the child 20 ms away.
		assertEquals(21, ds.getItemCount(0));
		assertEquals(12.0, ds.getSeries(0).getY(0).doubleValue(), 0);
		assertEquals(12.0, ds.getSeries(0).getY(10).doubleValue(), 0);
		assertEquals(7.0, ds.getSeries(0).getY(11).doubleValue(), 0);
		assertEquals(7.0, ds.getSeries(0).getY(20).doubleValue(), 0);
		view(12);
		// nodes placed by lon/lat at 8 pixels a degree; links between them
		Object[] roots = MainWindow.Res_graph.getRoots();
		// Five roots, which matches three node cells and the two links between them.
		assertEquals(5, roots.length);
		DefaultGraphCell second = (DefaultGraphCell) roots[1];
		assertEquals("127.0.0.2", second.getUserObject());
		// The cell at lon 10, lat -10 lies at x = (10 + 180) * 8 = 1520 and y = (10 + 90) * 8 =
		// 800, so the latitude enters with its sign flipped.
		assertEquals((10 + 180) * 8, GraphConstants.getBounds(second.getAttributes()).getX(), 0);
		assertEquals((10 + 90) * 8, GraphConstants.getBounds(second.getAttributes()).getY(), 0);
		view(13);
		assertEquals(5, MainWindow.Res_graph.getRoots().length);
		view(14);
		assertTrue(MainWindow.Res_graph.getRoots().length >= 3);
		double s = MainWindow.Res_graph.getScale();
		menu("Graph", "Zoom in");
		Thread.sleep(300);
		// Zoom in raises the scale by exactly 1 and Zoom out lowers it back; the sleeps let the
		// posted clicks run.
		assertEquals(s + 1, MainWindow.Res_graph.getScale(), 0);
		menu("Graph", "Zoom out");
		Thread.sleep(300);
		assertEquals(s, MainWindow.Res_graph.getScale(), 0);
	}

	/**
	 * Collects text fields depth-first, so the indexes follow the dialog's component order; the
	 * test uses 0, 1, 2 and 6.
	 */
	static List fields(Container c, List l) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JTextField)
				l.add(c.getComponent(i));
			else if (c.getComponent(i) instanceof Container)
				fields((Container) c.getComponent(i), l);
		}
		return l;
	}

	@Test
	public void chartPrefsReachTheChartAndResetZoom() throws Exception {
		runs(new String[] { "(1,2)\n(3,4)" });
		view(2);
		click(MainWindow.jp_res_north, "Chart Prefs");
		final Dialog d = dialog("Chart Preferences", 5000);
		final List f = fields(d, new ArrayList());
		edt(new Runnable() {
			public void run() {
				((JTextField) f.get(0)).setText("-5");
				((JTextField) f.get(1)).setText("5");
				((JTextField) f.get(2)).setText("size");
				((JTextField) f.get(6)).setText("My runs");
				// Once the dialog is hidden, the chart shows field 6 as its title, field 2 as the
				// domain label and fields 0–1 as the domain range.
				d.setVisible(false);
			}
		});
		Thread.sleep(500);
		assertEquals("My runs", MainWindow.Res_chart.getTitle().getText());
		XYPlot p = (XYPlot) MainWindow.Res_chart.getPlot();
		assertEquals("size", p.getDomainAxis().getLabel());
		assertEquals(5.0, p.getDomainAxis().getUpperBound(), 0);
		p.getDomainAxis().setRange(2, 3);
		// reset Zoom brings back the range from the preferences, not the zoomed 2..3.
		menu("Chart", "reset Zoom");
		Thread.sleep(300);
		assertEquals(-5.0, p.getDomainAxis().getLowerBound(), 0);
		// opened again, the dialog holds only the new panels
		click(MainWindow.jp_res_north, "Chart Prefs");
		dialog("Chart Preferences", 5000);
		assertEquals(3, pwhn.cP.chart_pref.theDia.getContentPane().getComponentCount());
		edt(new Runnable() {
			public void run() {
				pwhn.cP.chart_pref.theDia.setVisible(false);
			}
		});
		Thread.sleep(300);
	}

	@Test
	public void savePicAsPngForAChartAndJpegForAGraph() throws Exception {
		runs(new String[] { "(1,2)\n(3,4)" });
		view(2);
		File png = new File(ROOT, "target/chart.png");
		png.delete();
		menu("Chart", "Save pic as...");
		choose(png);
		Thread.sleep(1000);
		// The .png name yields a file that ImageIO reads back as an image.
		assertNotNull(ImageIO.read(png));
		addPathRun();
		view(13);
		File jpg = new File(ROOT, "target/graph.jpg");
		jpg.delete();
		menu("Chart", "Save pic as...");
		choose(jpg);
		Thread.sleep(1000);
		// Bytes 6–9 of a JFIF file spell JFIF, so the graph was written as JPEG.
		assertEquals("JFIF", new String(Files.readAllBytes(jpg.toPath()), 6, 4));
	}

	@Test
	public void projectSavedAndLoadedBack() throws Exception {
		runs(new String[] { "(1,2)" });
		addPathRun();
		view(2);
		edt(new Runnable() {
			public void run() {
				MainWindow.jta1.setText("127.0.0.9");
				MainWindow.jt1a.setText("alice");
				pwhn.cP.chart_pref.Title = "kept";
			}
		});
		File f = new File(ROOT, "target/project.plmr");
		f.delete();
		menu("File", "Save Project as...");
		choose(f);
		Thread.sleep(1000);
		// The project is emptied before loading, so the checks below can pass only through the
		// file.
		runs(new String[0]);
		menu("File", "Load Project from file...");
		choose(f);
		Thread.sleep(1000);
		assertEquals("127.0.0.9", MainWindow.jta1.getText());
		assertEquals("alice", pwhn.cP.IP_Username);
		assertEquals(2, MainWindow.Res_RunTable.getRowCount());
		// The tree run's PathInfo comes back from the file with its 3 nodes.
		assertEquals(3, pwhn.cP.Res_Content.getRun(1).pi.numNodes);
		assertEquals("kept", MainWindow.Res_chart.getTitle().getText());
		view(0);
		assertTrue(MainWindow.jta5.getText().contains("'tree':"));
		// a file that cannot be written is reported
		menu("File", "Save Project as...");
		choose(new File(ROOT, "target/no-such-dir/project.plmr"));
		close(dialog("Message", 5000), "OK");
	}

	@Test
	public void runsMenuDeletesSavesAndExchanges() throws Exception {
		runs(new String[] { "(a,1)\n(b,2)", "(a,3)\n(b,4)", "(c,5)" });
		view(0);
		edt(new Runnable() {
			public void run() {
				MainWindow.Res_RunTable.setRowSelectionInterval(2, 2);
			}
		});
		// Deleting row 2 removes run (c,5) and leaves two runs.
		menu("Runs", "Delete selected Run");
		Thread.sleep(300);
		assertEquals(2, pwhn.cP.Res_Content.getRuns().length);
		edt(new Runnable() {
			public void run() {
				MainWindow.Res_RunTable.setRowSelectionInterval(1, 1);
			}
		});
		File f = new File(ROOT, "target/run.txt");
		menu("Runs", "Save selected Run as...");
		choose(f);
		Thread.sleep(500);
		// The saved run text ends every line with a newline, the last one too.
		assertEquals("(a,3)\n(b,4)\n", new String(Files.readAllBytes(f.toPath())));

		menu("Runs", "XChange series<->category");
		Thread.sleep(500);
		RunCollection.RunInfo[] rs = pwhn.cP.Res_Content.getRuns();
		assertEquals("a", rs[0].Name);
		// The exchange turns categories into runs: run a gathers each old run's value at a, keyed
		// by the old run names.
		assertEquals("(r0,1)\n(r1,3)\n", rs[0].Data);
		assertEquals("(r0,2)\n(r1,4)\n", rs[1].Data);

		// Runs whose categories differ cannot be exchanged: a Message shows, and the final check
		// proves the runs keep their names.
		runs(new String[] { "(a,1)\n(b,2)", "(a,3)" });
		menu("Runs", "XChange series<->category");
		close(dialog("Message", 5000), "OK");
		runs(new String[] { "(a,1)", "(b,3)" });
		menu("Runs", "XChange series<->category");
		Dialog d = dialog("Message", 5000);
		close(d, "OK");
		assertEquals("r0", pwhn.cP.Res_Content.getRun(0).Name);
	}
}
