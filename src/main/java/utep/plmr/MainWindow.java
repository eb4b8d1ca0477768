/*
 * Builds the program's one Swing window and ties each widget to the fields of pwhn.cP. The window
 * has a menu bar and five tabs: server list, Gen, Agg and Eval scripts, and results. Edits in a
 * widget are written straight into pwhn.cP, which marks script content dirty and the project
 * unsynced; updateWndFields does the reverse and pushes a loaded project back into the widgets.
 * Each script tab can load text from a typed path, a file chooser or a directory listing, and a
 * directory picked on the Gen tab is copied to the Agg and Eval tabs. The Result tab switches
 * between plain text, a JFreeChart chart and a JGraph graph by combo index, and Charting does the
 * drawing. makeResPanel reads pwhn.cP.Res_Content.atm and makeIPPanel writes pwhn.cP.IP_Threads,
 * so pwhn.cP must exist before the constructor runs.
 */
package utep.plmr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphModel;

/**
 * Every widget and all chart state are static fields. The listeners share them, and so do the
 * public static methods updateWndFields, createChart and updateChart, which other code can call
 * without an instance.
 */
public class MainWindow {
	/**
	 * Assigned in makeWindow. It is used as the parent of dialogs and is passed to
	 * Charting.updateChart.
	 */
	public static JFrame myFrame;

	/**
	 * Multiplies the 360x180 base size of the world-map background. With 8.0 the image is scaled
	 * to 2880x1440 pixels.
	 */
	public static final float GRPH_BACKGR_SCALE = 8.0f;
	public static final int GRAPH_FONT_S = 2;

	/**
	 * The contents of the five tabs, in tab order: servers, Gen, Agg, Eval and Result.
	 */
	static final JPanel IPPanel = new JPanel(new BorderLayout());
	static final JPanel InitPanel = new JPanel(new BorderLayout());
	static final JPanel UpdaPanel = new JPanel(new BorderLayout());
	static final JPanel EvalPanel = new JPanel(new BorderLayout());
	static final JPanel ResPanel = new JPanel(new BorderLayout());

	static JPanel jp1 = new JPanel();
	static JPanel jp1b = new JPanel();
	static JLabel jl1 = new JLabel("File/URL");
	/**
	 * Holds the path or URL that jb1 reads the server list from; its value is stored in IP_File.
	 */
	static final JTextField jt1 = new JTextField(20);
	/**
	 * Server list text, one entry per line, mirrored into IP_ScriptContent on every edit.
	 */
	static final JTextArea jta1 = new JTextArea(20, 20);
	/**
	 * Its label doubles as its state: "Run!" starts a named run and any other text stops it. It
	 * stays disabled until both the server list and a Gen script are present.
	 */
	static final JButton jb1a = new JButton("Run!");
	/**
	 * Toggles between "Sync" and "stop" in the same way as jb1a. It is also enabled when the Gen
	 * source is a directory.
	 */
	static final JButton jb1b = new JButton("Sync");
	static final JButton jb1 = new JButton("Browse/Go");
	static JScrollPane jsp1;
	static final JTextField jt1a = new JTextField("Username");
	/**
	 * The selected index is stored as IP_Method, and updateWndFields sets it back from the
	 * project.
	 */
	static final JComboBox jcc = new JComboBox(new String[] { "Flat: script",
			"Flat: native", "Tree: FP-FTT", "Tree: FP-KMR", "Tree: CO-KMR" });
	static final JCheckBox jcb = new JCheckBox();
	/**
	 * Handed to pwhn.go as its progress display. It runs from 0 to 100.
	 */
	static final JProgressBar jpb = new JProgressBar(0, 100);
	/**
	 * The name passed to pwhn.go when jb1a starts a run.
	 */
	static final JTextField jt1b = new JTextField("Name");
	/**
	 * Thread count from 1 to 51, stored in IP_Threads.
	 */
	static final JSlider jsl1 = new JSlider(1, 51);

	static JPanel jp2 = new JPanel();
	static JLabel jl2 = new JLabel("File/Dir to sync");
	/**
	 * The 3-in-1 choice is stored in Init_File3in1, and the box flips the enabled flag of the Agg
	 * and Eval panels.
	 */
	static final JCheckBox jcb2 = new JCheckBox();
	static final JTextArea jta2 = new JTextArea(20, 20);
	static final JTextField jt2 = new JTextField(20);
	static JScrollPane jsp2;
	/**
	 * Holds the Gen editor in its center. JListPane2 is added to its north when a directory is
	 * chosen and removed again when a plain file is chosen.
	 */
	static final JPanel JCenterPanel2 = new JPanel(new BorderLayout());
	static final JPanel JListPane2 = new JPanel();
	/**
	 * Names of the plain files (not subdirectories) in the directory typed into jt2.
	 */
	static final DefaultListModel listmodel2 = new DefaultListModel();
	static final JList jlist2 = new JList(listmodel2);
	static final JScrollPane listScroller2 = new JScrollPane(jlist2);
	static final JLabel jSelLabel2 = new JLabel("");
	static final JButton jb2 = new JButton("Browse/Go");

	static final JTextField jt3 = new JTextField(20);
	static final JButton jb3 = new JButton("Browse/Go");
	static JPanel jp3 = new JPanel();
	static JLabel jl3 = new JLabel("File to sync");
	static final JTextArea jta3 = new JTextArea(20, 20);
	static JScrollPane jsp3;
	static final JPanel JCenterPanel3 = new JPanel(new BorderLayout());
	static final JPanel JListPane3 = new JPanel();
	static final DefaultListModel listmodel3 = new DefaultListModel();
	static final JList jlist3 = new JList(listmodel3);
	static final JScrollPane listScroller3 = new JScrollPane(jlist3);
	static final JLabel jSelLabel3 = new JLabel("");

	static final JTextField jt4 = new JTextField(20);
	static final JButton jb4 = new JButton("Browse/Go");
	static JPanel jp4 = new JPanel();
	static JLabel jl4 = new JLabel("File");
	static final JTextArea jta4 = new JTextArea(20, 20);
	static JScrollPane jsp4;
	static final JPanel JCenterPanel4 = new JPanel(new BorderLayout());
	static final JPanel JListPane4 = new JPanel();
	static final DefaultListModel listmodel4 = new DefaultListModel();
	static final JList jlist4 = new JList(listmodel4);
	static final JScrollPane listScroller4 = new JScrollPane(jlist4);
	static final JLabel jSelLabel4 = new JLabel("");

	static final JTextArea jta5 = new JTextArea(20, 20);
	static JScrollPane jsp5;

	/**
	 * Created with no chart; createChart fills it in later.
	 */
	public static final ChartPanel Res_chartPanel = new ChartPanel(null, true);
	public static JFreeChart Res_chart;
	static JGraph Res_graph;
	static JScrollPane Res_graph_pane;
	/**
	 * Current JGraph scale. The Graph menu changes it in steps of RES_GRAPH_SCALE_STEP and keeps
	 * it at 1 or more.
	 */
	static double Res_graph_zoom = 1;
	final static double RES_GRAPH_SCALE_STEP = 1;

	/**
	 * Dataset returned by the last Charting.createChart call, which is handed back to the next
	 * call.
	 */
	static Dataset Res_dataSet;

	static final JPanel jp5 = new JPanel(new BorderLayout());
	/**
	 * The chosen index becomes Res_Method. Entries 0 and 10 are headings that show the text view.
	 * Entries 1 to 9 and 11 are charts, and 12 to 14 are graphs. Entries 7 to 9 use a category
	 * plot, and the other charts use an XY plot.
	 */
	static final String[] Charts = { "--Results--", "(X,Y):Bar", "(X,Y):Line",
			"(X,Y):Dots", "(X,Y):Area", "(X,Y,Z):Dots-Size",
			"(X,Y,Z):Dots-Color", "(Name,Y):Bar", "(Name,Y):Line",
			"(Name,Y):Area", "--Paths--", "delay vs. size", "2d-World links",
			"plain Tree", "Left-Tree" };
	static final JComboBox jcc5 = new JComboBox(Charts);
	static JButton jb_chartprefs = new JButton("Chart Prefs");

	static JPanel jp_res_north = new JPanel();

	/**
	 * Table of runs, bound to pwhn.cP.Res_Content.atm. Its single selected row is the target of
	 * the Runs menu actions.
	 */
	static JTable Res_RunTable;
	static JScrollPane Res_RunScrollPane;

	/**
	 * Building happens entirely through static methods, so constructing an instance builds and
	 * shows the window.
	 */
	public MainWindow() {
		makeWindow();
	}

	/**
	 * Menus and the five panels are built before the tabs reference them. pack() then resizes the
	 * frame to its contents' preferred size, which replaces the 610x410 set here.
	 */
	private static void makeWindow() {
		myFrame = new JFrame("PWHN beta 1.0");
		myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		myFrame.setSize(610, 410);
		makeMenus();
		makeIPPanel();
		makeInitPanel();
		makeAggPanel();
		makeEvalPanel();
		makeResPanel();
		JTabbedPane jtp = new JTabbedPane();
		jtp.addTab("Servers", null, IPPanel, "Select servers");
		jtp.addTab("Gen", null, InitPanel, "Gen script");
		jtp.addTab("Agg", null, UpdaPanel, "Aggregation script");
		jtp.addTab("Eval", null, EvalPanel, "Eval script");
		jtp.addTab("Result", null, ResPanel, "Results");
		myFrame.getContentPane().add(jtp);

		myFrame.pack();
		myFrame.setVisible(true);
	}

	private static void makeMenus() {
		JMenuBar menuBar = new JMenuBar();

		JMenu FileMenu = new JMenu("File");
		FileMenu.setMnemonic(KeyEvent.VK_F);
		JMenuItem menuItemLoad = new JMenuItem("Load Project from file...",
				KeyEvent.VK_L);
		// Each accelerator uses ActionEvent.META_MASK, the Meta modifier. The shortcuts are
		// Meta+O, S, D, X, R, P and Z, and the Graph and PLMR-Server items have none.
		menuItemLoad.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				ActionEvent.META_MASK));
		menuItemLoad.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// LoadFromFile returns null when nothing was loaded, and the current project is
				// kept in that case. The table model is rebuilt for the new project before the
				// fields and chart prefs are refreshed from it. The rebuilt chart reads itself back
				// into the project's prefs, so the loaded prefs stand aside until it is built.
				Project p = pwhn.cP.LoadFromFile();
				if (p != null) {
					ChartPrefs prefs = p.chart_pref;
					p.chart_pref = new ChartPrefs();
					pwhn.cP = p;
					pwhn.cP.Res_Content.atm = new RunCollection.myTableModel(pwhn.cP.Res_Content);
					updateWndFields();
					p.chart_pref = prefs;
					ChartPrefs.UpdatePrefs(p.chart_pref);
				}
			}
		});
		FileMenu.add(menuItemLoad);
		JMenuItem menuItemStore = new JMenuItem("Save Project as...",
				KeyEvent.VK_S);
		menuItemStore.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				ActionEvent.META_MASK));
		FileMenu.add(menuItemStore);
		menuItemStore.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				pwhn.cP.SaveToFile();
			}
		});

		JMenu EditMenu = new JMenu("Runs");
		EditMenu.setMnemonic(KeyEvent.VK_R);
		JMenuItem menuItemDelRun = new JMenuItem("Delete selected Run",
				KeyEvent.VK_D);
		menuItemDelRun.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
				ActionEvent.META_MASK));
		menuItemDelRun.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow returns -1 when no row is selected, so nothing is deleted then.
				if (-1 != Res_RunTable.getSelectedRow()) {
					pwhn.cP.Res_Content.delRun(Res_RunTable.getSelectedRow());
				}
			}
		});
		EditMenu.add(menuItemDelRun);
		JMenuItem menuItemStoreDB = new JMenuItem("Store in DB", KeyEvent.VK_S);
		menuItemStoreDB.setEnabled(false);
		menuItemStoreDB.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		EditMenu.add(menuItemStoreDB);
		JMenuItem menuItemLoadDB = new JMenuItem("Load from DB", KeyEvent.VK_L);
		menuItemLoadDB.setEnabled(false);
		menuItemLoadDB.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		EditMenu.add(menuItemLoadDB);
		JMenuItem menuItemXChart = new JMenuItem("XChange series<->category",
				KeyEvent.VK_X);
		menuItemXChart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				ActionEvent.META_MASK));
		menuItemXChart.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The swap runs only in the text view (Res_Method 0) or when the current dataset
				// is a category dataset. An XY chart is left unchanged.
				if (!((pwhn.cP.Res_Method == 0) || (Res_dataSet instanceof DefaultCategoryDataset))) {
					return;
				}
				// Res_Content swaps its series and categories first, and updateChart then redraws
				// from the swapped content.
				pwhn.cP.Res_Content.XChangeSerCat();
				updateChart();
			}
		});
		EditMenu.add(menuItemXChart);
		JMenuItem menuItemSaveRun = new JMenuItem("Save selected Run as...",
				KeyEvent.VK_R);
		menuItemSaveRun.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				ActionEvent.META_MASK));
		menuItemSaveRun.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (-1 != Res_RunTable.getSelectedRow()) {
					JFileChooser jfc = new JFileChooser(System
							.getProperty("user.dir"));
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setMultiSelectionEnabled(false);
					if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
						try {
							// Writes the Data string of the selected run plus one newline.
							// FileWriter replaces any existing file, and an I/O failure is only
							// printed.
							BufferedWriter bfw = new BufferedWriter(
									new FileWriter(jfc.getSelectedFile()));
							String d = pwhn.cP.Res_Content.getRun(
									Res_RunTable.getSelectedRow()).Data;
							bfw.write(d + '\n');
							bfw.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
		EditMenu.add(menuItemSaveRun);

		JMenu ChartMenu = new JMenu("Chart");
		ChartMenu.setMnemonic(KeyEvent.VK_C);
		JMenuItem menuItemSave = new JMenuItem("Save pic as...", KeyEvent.VK_P);
		menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				ActionEvent.META_MASK));
		menuItemSave.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					// entries below 12 are charts, the rest are graphs
					if (jcc5.getSelectedIndex() < 12)
						Res_chartPanel.doSaveAs();
					else if (jcc5.getSelectedIndex() > 11)
						pwhn.SaveGraphAs(Res_graph);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		ChartMenu.add(menuItemSave);
		JMenuItem menuItemResChart = new JMenuItem("reset Zoom", KeyEvent.VK_Z);
		menuItemResChart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				ActionEvent.META_MASK));
		menuItemResChart.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Restores the axis bounds stored in chart_pref. It does nothing for the text
				// headings (0 and 10) and for the graph views (above 11).
				ChartPrefs cp = pwhn.cP.chart_pref;
				if (pwhn.cP.Res_Method == 0 || pwhn.cP.Res_Method == 10
						|| pwhn.cP.Res_Method > 11) {
					return;
				}
				// Category charts, for example index 8 "(Name,Y):Line", have only a value range,
				// so only the Y bounds are reset. XY charts such as index 3 "(X,Y):Dots" reset
				// both the X and the Y bounds.
				if ((pwhn.cP.Res_Method >= 7) && (pwhn.cP.Res_Method <= 10)) {
					CategoryPlot xy = (CategoryPlot) Res_chart.getPlot();
					ValueAxis va = xy.getRangeAxis();
					va.setLowerBound(cp.Y_Min);
					va.setUpperBound(cp.Y_Max);
				} else {
					XYPlot xy = (XYPlot) Res_chart.getPlot();
					ValueAxis va = xy.getDomainAxis();
					va.setLowerBound(cp.X_Min);
					va.setUpperBound(cp.X_Max);
					va = xy.getRangeAxis();
					va.setLowerBound(cp.Y_Min);
					va.setUpperBound(cp.Y_Max);
				}
			}
		});
		ChartMenu.add(menuItemResChart);

		JMenu GraphMenu = new JMenu("Graph");
		GraphMenu.setMnemonic(KeyEvent.VK_G);
		JMenuItem menuItemInGraph = new JMenuItem("Zoom in", KeyEvent.VK_Z);
		menuItemInGraph.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Zooming applies only to the graph views, which start at index 12. From the
				// starting scale of 1, each click adds 1, giving 2, then 3.
				if (pwhn.cP.Res_Method < 12) {
					return;
				}
				Res_graph_zoom += RES_GRAPH_SCALE_STEP;
				Res_graph.setScale(Res_graph_zoom);
			}
		});
		GraphMenu.add(menuItemInGraph);
		JMenuItem menuItemOutGraph = new JMenuItem("Zoom out", KeyEvent.VK_O);
		menuItemOutGraph.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// the scale stays above 0
				if (pwhn.cP.Res_Method < 12 || Res_graph_zoom <= RES_GRAPH_SCALE_STEP) {
					return;
				}
				// For example, zooming out from 3 gives 2 and then 1. Further clicks do nothing
				// because the guard above returns at 1.
				Res_graph_zoom -= RES_GRAPH_SCALE_STEP;
				Res_graph.setScale(Res_graph_zoom);
			}
		});
		GraphMenu.add(menuItemOutGraph);

		JMenu PLMRMenu = new JMenu("PLMR-Server");
		PLMRMenu.setMnemonic(KeyEvent.VK_P);
		JMenuItem menuItemPLMRsync = new JMenuItem("Sync server files",
				KeyEvent.VK_Y);
		menuItemPLMRsync.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(System
						.getProperty("user.dir"));
				jfc.setDialogTitle("Select directory containing PLMR-server files");
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jfc.setMultiSelectionEnabled(false);
				if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;

				// A FlatNativeRunner is created as an inner-class instance of a new Runners.
				// setup() runs before sync or exec is called, in every PLMR-Server action.
				Runners.FlatNativeRunner fnr = (new Runners()).new FlatNativeRunner();
				fnr.setup();
				// getName keeps only the last element of the chosen directory's path, so sync
				// receives just the directory name.
				String f = jfc.getSelectedFile().getName();
				if (f.endsWith("/"))
					f = f.substring(0, f.length() - 1);
				try {
					fnr.sync(f);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// After a server sync the project is marked unsynced.
				pwhn.cP.synced = false;
			}
		});
		PLMRMenu.add(menuItemPLMRsync);
		JMenuItem menuItemPLMRstart = new JMenuItem("Start server",
				KeyEvent.VK_S);
		menuItemPLMRstart.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(System
						.getProperty("user.dir"));
				jfc.setDialogTitle("Select start script in PLMR-server directory");
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setMultiSelectionEnabled(false);
				if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;

				Runners.FlatNativeRunner fnr = (new Runners()).new FlatNativeRunner();
				fnr.setup();
				// Builds "parent/file" from the last two path elements. For example, choosing
				// /home/u/plmr/start.sh gives "plmr/start.sh".
				String f = jfc.getSelectedFile().getParentFile().getName();
				if (!f.endsWith("/"))
					f += '/';
				f += jfc.getSelectedFile().getName();
				// split off the first IP
				ArrayList Ips = new ArrayList(Arrays.asList(fnr.IPs));
				// Arrays.asList needs fnr.IPs to be non-null. If IPs is empty after setup,
				// remove(0) throws IndexOutOfBoundsException, which is not caught here.
				String[] firstip = new String[] { (String) Ips.remove(0) };
				fnr.IPs = firstip;

				// start on the first machine
				try {
					fnr.exec(f, -1, 0L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// wait
				try {
					// The five-second pause runs on the Swing event thread, so the window does not
					// respond until the second exec starts.
					Thread.sleep(5000L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// then start on all the others, passing the first IP along
				fnr.IPs = (String[]) Ips.toArray(new String[0]);
				fnr.e_cmdl = firstip[0];

				try {
					fnr.exec(f, -1, 0L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		PLMRMenu.add(menuItemPLMRstart);
		JMenuItem menuItemPLMRstop = new JMenuItem("Stop server", KeyEvent.VK_P);
		menuItemPLMRstop.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(System
						.getProperty("user.dir"));
				jfc.setDialogTitle("Select stop script in PLMR-server directory");
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setMultiSelectionEnabled(false);
				if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return;

				Runners.FlatNativeRunner fnr = (new Runners()).new FlatNativeRunner();
				fnr.setup();
				// Builds the same "parent/file" path as the start action, but runs the stop script
				// on every address that setup produced, in one exec call.
				String f = jfc.getSelectedFile().getParentFile().getName();
				if (!f.endsWith("/"))
					f += '/';
				f += jfc.getSelectedFile().getName();
				try {
					fnr.exec(f, -1, 0L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		PLMRMenu.add(menuItemPLMRstop);

		menuBar.add(FileMenu);
		menuBar.add(EditMenu);
		menuBar.add(ChartMenu);
		menuBar.add(GraphMenu);
		menuBar.add(PLMRMenu);

		myFrame.setJMenuBar(menuBar);
	}

	private static void makeIPPanel() {

		jp1.add(jl1);
		jp1.add(jt1);
		// The placeholder is set before the listener is attached, so it does not reach the project
		// or mark it dirty.
		jta1.setText("#Or enter IPs here, one per line");
		jta1.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			// Copies the text into the project, marks it dirty and unsynced, then re-evaluates
			// both buttons. An empty server list disables them. A Gen script of at most one
			// character, or the Gen placeholder, also disables them. The Sync button is still
			// forced on when the Gen source is a directory.
			private void Upd() {
				pwhn.cP.IP_ScriptContent = jta1.getText();
				pwhn.cP.IP_bScriptContent_dirty = true;
				pwhn.cP.synced = false;
				if (jta1.getText().length() < 1) {
					jb1a.setEnabled(false);
					jb1b.setEnabled(false);
				} else if (jta2.getText().length() <= 1
						|| jta2.getText().equals("#Or enter script here")) {
					jb1a.setEnabled(false);
					jb1b.setEnabled(false);
				} else {
					jb1a.setEnabled(true);
					jb1b.setEnabled(true);
				}
				if (pwhn.cP.Init_FileIsDir)
					jb1b.setEnabled(true);
			}
		});
		jsp1 = new JScrollPane(jta1, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jb1.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// An empty field opens a chooser. On approval it fills the field and calls
				// doClick, which runs this handler again with the path; on cancel nothing changes.
				if (jt1.getText().length() == 0) {
					JFileChooser jfc = new JFileChooser(System
							.getProperty("user.dir"));
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setMultiSelectionEnabled(false);
					if (jfc.showOpenDialog(myFrame) == JFileChooser.APPROVE_OPTION) {
						jt1.setText(jfc.getSelectedFile().getPath());
						jb1.doClick();
					}
					return;
				}
				// Text starting with "http" or "www" is read as a URL (a bare "www" address over
				// http), and anything else as a local file.
				if (jt1.getText().startsWith("http")
						|| jt1.getText().startsWith("www")) {
					try {
						BufferedReader bfr = new BufferedReader(
								new InputStreamReader((new URL((jt1.getText().startsWith("www") ? "http://" : "") + jt1.getText()))
										.openStream()));
						// The area is cleared and then appended line by line. Each append fires
						// Upd, which sets the dirty flag, so the flag is reset to false only after
						// the whole source has been read.
						jta1.setText("");
						String line = null;
						while ((line = bfr.readLine()) != null)
							jta1.append(line + '\n');
						bfr.close();
						pwhn.cP.IP_bScriptContent_dirty = false;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					try {
						BufferedReader bfr = new BufferedReader(
								new FileReader(new File(jt1.getText())));
						jta1.setText("");
						String line = null;
						while ((line = bfr.readLine()) != null) {
							// \p{Print} and \p{Space} are ASCII-only classes in Java regex, so any
							// line containing another character, including non-ASCII letters,
							// counts as binary. In that case the path field is cleared and the
							// method returns before IP_File is stored, and the lines read so far
							// stay in the area.
							if (!line.matches("^(\\p{Print}|\\p{Space})*$")) {
								JOptionPane
										.showMessageDialog(myFrame,
												"This needs to be a non-binary file!");
								jt1.setText("");
								bfr.close();
								return;
							}
							jta1.append(line + '\n');
						}
						bfr.close();
						pwhn.cP.IP_bScriptContent_dirty = false;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Runs after a successful read and also after an exception that was caught and
				// printed, so a failed path is still stored.
				pwhn.cP.IP_File = jt1.getText();
				pwhn.cP.synced = false;
			}
		});
		jp1.add(jb1);

		IPPanel.add(jp1, BorderLayout.NORTH);
		IPPanel.add(jsp1, BorderLayout.CENTER);

		jt1a.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				pwhn.cP.IP_Username = jt1a.getText();
			}

			public void removeUpdate(DocumentEvent e) {
				pwhn.cP.IP_Username = jt1a.getText();
			}

			public void changedUpdate(DocumentEvent e) {
				pwhn.cP.IP_Username = jt1a.getText();
			}
		});

		// Set before the listener is added, so building the panel does not write IP_Method.
		jcc.setSelectedIndex(0);
		jcc.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				pwhn.cP.IP_Method = jcc.getSelectedIndex();
			}
		});

		jcb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				pwhn.cP.IP_bCollPI = jcb.isSelected();
			}
		});
		// The listener is added first, so switching the box from unselected to selected here sets
		// IP_bCollPI to true while the panel is built.
		jcb.setSelected(true);

		JPanel jp1c = new JPanel();
		jp1c.add(new JLabel("Collect PathInfo: "));
		jp1c.add(jcb);

		JPanel jp1d = new JPanel(new BorderLayout());
		jp1d.add(jt1a, BorderLayout.NORTH);
		jp1d.add(jcc, BorderLayout.CENTER);
		jp1d.add(jp1c, BorderLayout.SOUTH);

		jsl1.setMajorTickSpacing(10);
		jsl1.setMinorTickSpacing(1);
		jsl1.setPaintTicks(true);
		jsl1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				pwhn.cP.IP_Threads = jsl1.getValue();
			}
		});
		// The change listener fires only on later moves, so the starting value is copied
		// explicitly. JSlider(1, 51) starts at (1+51)/2 = 26.
		pwhn.cP.IP_Threads = jsl1.getValue();

		JPanel jp1e1 = new JPanel();
		jp1e1.add(new JLabel("#Threads:"));
		jp1e1.add(jsl1);
		jpb.setValue(0);
		jpb.setStringPainted(false);
		JPanel jp1e = new JPanel(new BorderLayout());
		jp1e.add(jp1e1, BorderLayout.NORTH);
		jp1e.add(jpb, BorderLayout.SOUTH);

		jb1b.setEnabled(false);
		jb1b.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Sync calls pwhn.go with a null name. The Run button below passes the text of
				// jt1b instead.
				if (jb1b.getText().equals("Sync")) {
					jb1b.setText("stop");
					pwhn.go(jpb, null);
				} else {
					pwhn.stop();
					jb1b.setText("Sync");
				}
			}
		});

		jb1a.setEnabled(false);
		jb1a.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (jb1a.getText().equals("Run!")) {
					jb1a.setText("stop");
					pwhn.go(jpb, jt1b.getText());
				} else {
					pwhn.stop();
					jb1a.setText("Run!");
				}
			}
		});
		JPanel jp1f1 = new JPanel();
		jp1f1.add(jb1a);
		jp1f1.add(new JLabel("as:"));
		jp1f1.add(jt1b);
		JPanel jp1f = new JPanel(new BorderLayout());
		jp1f.add(jb1b, BorderLayout.NORTH);
		jp1f.add(jp1f1, BorderLayout.SOUTH);

		jp1b.add(jp1d);
		jp1b.add(jp1e);
		jp1b.add(jp1f);
		IPPanel.add(jp1b, BorderLayout.SOUTH);
	}

	private static void makeInitPanel() {
		jp2.add(jl2);
		jp2.add(jt2);
		jp2.add(jb2);
		jp2.add(new JLabel("3-in1 "));
		jcb2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				pwhn.cP.Init_File3in1 = jcb2.isSelected();
				if (jcb2.isSelected()) {
					UpdaPanel.setEnabled(false);
					EvalPanel.setEnabled(false);
				} else {
					UpdaPanel.setEnabled(true);
					EvalPanel.setEnabled(true);
				}
			}
		});
		// The box is already unselected, so this fires no item event and Init_File3in1 is not
		// written while the panel is built.
		jcb2.setSelected(false);
		jp2.add(jcb2);
		jta2.setText("#Or enter script here");
		jta2.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			// Both buttons are enabled only when the server list and the Gen script are each
			// longer than one character and neither is its placeholder. For example, a server list
			// of "a" keeps them disabled.
			private void Upd() {
				if ((jta1.getText().length() > 1)
						&& !(jta1.getText()
								.equals("#Or enter IPs here, one per line"))
						&& jta2.getText().length() > 1
						&& !jta2.getText().equals("#Or enter script here")) {
					jb1a.setEnabled(true);
					jb1b.setEnabled(true);
				} else {
					jb1a.setEnabled(false);
					jb1b.setEnabled(false);
				}
				// Stores the text as bytes in the platform default charset and marks it as edited
				// by hand.
				pwhn.cP.Init_ScriptContent = jta2.getText().getBytes();
				pwhn.cP.Init_bScriptContent_dirty = true;
				pwhn.cP.synced = false;
			}
		});
		jsp2 = new JScrollPane(jta2, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// List to show the files of the selected directory
		jlist2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlist2.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		jlist2.setVisibleRowCount(10);
		listScroller2.setPreferredSize(new Dimension(250, 60));
		jlist2.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Acts once the selection has settled. An empty selection disables only the Run
				// button.
				if (e.getValueIsAdjusting() == false) {
					if (jlist2.getSelectedIndex() == -1) {
						jb1a.setEnabled(false);
					} else {
						pwhn.cP.Init_FileInDir = (String) jlist2
								.getSelectedValue();
						// The Run button is enabled here as soon as the server list has more than
						// one character.
						if (jta1.getText().length() > 1)
							jb1a.setEnabled(true);
						byte[] bites = null;
						try {
							File f = new File(jt2.getText() + '/'
									+ jlist2.getSelectedValue());
							FileInputStream fis = new FileInputStream(f);
							// The buffer is sized from the file length cast to int. If the read
							// fails, the content becomes an empty array and the area shows
							// nothing.
							bites = new byte[(int) f.length()];
							fis.read(bites);
							fis.close();
						} catch (Exception ex) {
							ex.printStackTrace();
							bites = new byte[0];
						}
						jta2.setText("");
						String t = new String(bites);

						// The text is split on newlines and each line is tested. h equals
						// ts.length only when no line failed, and only then is the text shown;
						// otherwise "<binary File>" is shown. Catching Throwable keeps an Error
						// raised during matching from leaving this listener.
						try {
							String[] ts = t.split("\n");
							int h = 0;
							for (h = 0; h < ts.length; h++) {
								if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
									jta2.setText("<binary File>");
									break;
								}
							}
							if (h == ts.length)
								jta2.setText(t);
						} catch (Throwable ex) {
							System.out.println("Throwable while regexing:");
							ex.printStackTrace();
						}
						// These lines must follow setText. Setting the text fires Upd, which
						// overwrites Init_ScriptContent with the displayed text and marks it
						// dirty. The raw file bytes and a clean flag are restored here, even when
						// "<binary File>" is displayed.
						pwhn.cP.Init_bScriptContent_dirty = false;
						pwhn.cP.synced = false;
						pwhn.cP.Init_ScriptContent = bites;
					}
				}
			}
		});
		JListPane2.add(jSelLabel2);
		JListPane2.add(listScroller2);

		jb2.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Like jb1, an empty field opens a chooser and then calls doClick again. This
				// chooser also accepts directories.
				if (jt2.getText().length() == 0) {
					JFileChooser jfc = new JFileChooser(System
							.getProperty("user.dir"));
					jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					jfc.setMultiSelectionEnabled(false);
					if (jfc.showOpenDialog(myFrame) == JFileChooser.APPROVE_OPTION) {
						jt2.setText(jfc.getSelectedFile().getPath());
						jb2.doClick();
					}
					return;
				}

				try {
					File f = new File(jt2.getText());
					// Plain-file branch. It uses the same binary check as the list listener, and
					// the dirty flag and stored bytes are set after setText for the same reason.
					if (f.isFile()) {
						jSelLabel2.setText("");
						FileInputStream fis = new FileInputStream(f);
						byte[] bites = new byte[(int) f.length()];
						fis.read(bites);
						fis.close();
						jta2.setText("");

						String t = new String(bites);
						String[] ts = t.split("\n");
						int h = 0;
						for (h = 0; h < ts.length; h++) {
							if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
								jta2.setText("<binary File>");
								break;
							}
						}
						if (h == ts.length)
							jta2.setText(t);

						pwhn.cP.Init_bScriptContent_dirty = false;
						pwhn.cP.Init_ScriptContent = bites;
						// Removing the list pane returns the tab to a single editor.
						// Init_FileIsDir = false then lets the server list's Upd stop forcing the
						// Sync button on.
						JCenterPanel2.remove(JListPane2);
						pwhn.cP.Init_FileIsDir = false;
					} else {
						jSelLabel2.setText("Select Init File:");
						// Any path that is not an existing file lands here. If the path is not a
						// readable directory, listFiles returns null, and the resulting
						// NullPointerException is caught and printed below.
						File[] files = f.listFiles();
						listmodel2.clear();
						for (int i = 0; i < files.length; i++)
							if (files[i].isFile())
								listmodel2.addElement(files[i].getName());
						JCenterPanel2.add(JListPane2, BorderLayout.NORTH);
						JCenterPanel2.revalidate();
						pwhn.cP.Init_FileIsDir = true;
						// the Agg and Eval tabs show the same directory
						jt3.setText(jt2.getText());
						jt4.setText(jt2.getText());
						// doClick runs the Agg and Eval handlers at once, so their lists show the
						// same directory before this handler continues.
						jb3.doClick();
						jb4.doClick();
						// In directory mode only Sync is enabled here. Run waits until a file is
						// picked in the list.
						if ((jta1.getText().length() > 1)
								&& !(jta1
										.getText()
										.equals("#Or enter IPs here, one per line"))) {
							jb1b.setEnabled(true);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Stored whichever branch ran, including after a caught exception.
				pwhn.cP.Init_File = jt2.getText();
				pwhn.cP.synced = false;
				myFrame.repaint();
			}
		});

		InitPanel.add(jp2, BorderLayout.NORTH);
		JCenterPanel2.add(jsp2, BorderLayout.CENTER);
		InitPanel.add(JCenterPanel2, BorderLayout.CENTER);
	}

	private static void makeAggPanel() {
		jp3.add(jl3);
		jp3.add(jt3);
		jta3.setText("#Or enter script here");
		jta3.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				upd();
			}

			public void removeUpdate(DocumentEvent e) {
				upd();
			}

			public void changedUpdate(DocumentEvent e) {
				upd();
			}

			// Only records the edit. Unlike the Gen editor, it does not touch the Run or Sync
			// buttons.
			private void upd() {
				pwhn.cP.Upd_ScriptContent = jta3.getText().getBytes();
				pwhn.cP.Upd_bScriptContent_dirty = true;
				pwhn.cP.synced = false;
			}
		});
		jsp3 = new JScrollPane(jta3, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// List to show the files of the selected directory
		jlist3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlist3.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		jlist3.setVisibleRowCount(10);
		listScroller3.setPreferredSize(new Dimension(250, 60));
		jlist3.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() == false) {
					// An empty selection changes nothing here. As on the Gen tab, the stored bytes
					// and the clean flag are set after setText.
					if (jlist3.getSelectedIndex() != -1) {
						pwhn.cP.Upd_FileInDir = (String) jlist3
								.getSelectedValue();
						byte[] bites = null;
						try {
							File f = new File(jt3.getText() + '/'
									+ jlist3.getSelectedValue());
							FileInputStream fis = new FileInputStream(f);
							bites = new byte[(int) f.length()];
							fis.read(bites);
							fis.close();
						} catch (Exception ex) {
							ex.printStackTrace();
							bites = new byte[0];
						}
						jta3.setText("");
						String t = new String(bites);
						try {
							String[] ts = t.split("\n");
							int h = 0;
							for (h = 0; h < ts.length; h++) {
								if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
									jta3.setText("<binary File>");
									break;
								}
							}
							if (h == ts.length)
								jta3.setText(t);
						} catch (Throwable ex) {
							System.out.println("Throwable while regexing:");
							ex.printStackTrace();
						}
						// Overrides the text bytes and dirty flag that setText produced through
						// upd.
						pwhn.cP.Upd_ScriptContent = bites;
						pwhn.cP.synced = false;
						pwhn.cP.Upd_bScriptContent_dirty = false;
					}
				}
			}
		});
		JListPane3.add(jSelLabel3);
		JListPane3.add(listScroller3);

		jb3.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (jt3.getText().length() == 0) {
					JFileChooser jfc = new JFileChooser(System
							.getProperty("user.dir"));
					// The chooser accepts only files, but a directory typed into jt3, or copied
					// from the Gen tab, still takes the directory branch below.
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setMultiSelectionEnabled(false);
					if (jfc.showOpenDialog(myFrame) == JFileChooser.APPROVE_OPTION) {
						jt3.setText(jfc.getSelectedFile().getPath());
						jb3.doClick();
					}
					return;
				}
				try {
					File f = new File(jt3.getText());
					if (f.isFile()) {
						jSelLabel3.setText("");
						FileInputStream fis = new FileInputStream(f);
						byte[] bites = new byte[(int) f.length()];
						fis.read(bites);
						fis.close();
						jta3.setText("");

						String t = new String(bites);
						String[] ts = t.split("\n");
						int h = 0;
						for (h = 0; h < ts.length; h++) {
							if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
								jta3.setText("<binary File>");
								break;
							}
						}
						if (h == ts.length)
							jta3.setText(t);

						pwhn.cP.Upd_ScriptContent = bites;
						pwhn.cP.synced = false;
						pwhn.cP.Upd_bScriptContent_dirty = false;
						// Going back to a single file removes the directory list pane.
						JCenterPanel3.remove(JListPane3);
					} else {
						// The directory branch only lists files. Content, dirty and synced flags
						// change when a file is picked.
						jSelLabel3.setText("Select Update file:");
						File[] files = f.listFiles();
						listmodel3.clear();
						for (int i = 0; i < files.length; i++)
							if (files[i].isFile())
								listmodel3.addElement(files[i].getName());
						JCenterPanel3.add(JListPane3, BorderLayout.NORTH);
						JCenterPanel3.revalidate();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				myFrame.repaint();
				// Stored after the repaint in every case, including after a caught exception.
				pwhn.cP.Upd_File = jt3.getText();
			}
		});

		jp3.add(jb3);

		UpdaPanel.add(jp3, BorderLayout.NORTH);
		JCenterPanel3.add(jsp3, BorderLayout.CENTER);
		UpdaPanel.add(JCenterPanel3, BorderLayout.CENTER);
	}

	private static void makeEvalPanel() {

		jp4.add(jl4);
		jp4.add(jt4);
		jta4.setText("#Or enter script here");
		jta4.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				upd();
			}

			public void removeUpdate(DocumentEvent e) {
				upd();
			}

			public void changedUpdate(DocumentEvent e) {
				upd();
			}

			// Mirrors the Agg editor and writes Eval_ScriptContent, its dirty flag and synced.
			private void upd() {
				pwhn.cP.Eval_ScriptContent = jta4.getText().getBytes();
				pwhn.cP.Eval_bScriptContent_dirty = true;
				pwhn.cP.synced = false;
			}
		});
		jsp4 = new JScrollPane(jta4, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// List to show the files of the selected directory
		jlist4.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlist4.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		jlist4.setVisibleRowCount(10);
		listScroller4.setPreferredSize(new Dimension(250, 60));
		jlist4.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() == false) {
					// Same load sequence as the Agg list, writing the Eval fields.
					if (jlist4.getSelectedIndex() != -1) {
						pwhn.cP.Eval_FileInDir = (String) jlist4
								.getSelectedValue();
						byte[] bites = null;
						try {
							File f = new File(jt4.getText() + '/'
									+ jlist4.getSelectedValue());
							FileInputStream fis = new FileInputStream(f);
							bites = new byte[(int) f.length()];
							fis.read(bites);
							fis.close();
						} catch (Exception ex) {
							ex.printStackTrace();
							bites = new byte[0];
						}
						jta4.setText("");
						String t = new String(bites);
						try {
							String[] ts = t.split("\n");
							int h = 0;
							for (h = 0; h < ts.length; h++) {
								if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
									jta4.setText("<binary File>");
									break;
								}
							}
							if (h == ts.length)
								jta4.setText(t);
						} catch (Throwable ex) {
							System.out.println("Throwable while regexing:");
							ex.printStackTrace();
						}
						// Restores the raw bytes and a clean flag after setText fired upd.
						pwhn.cP.Eval_ScriptContent = bites;
						pwhn.cP.synced = false;
						pwhn.cP.Eval_bScriptContent_dirty = false;
					}
				}
			}
		});
		JListPane4.add(jSelLabel4);
		JListPane4.add(listScroller4);

		jb4.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (jt4.getText().length() == 0) {
					JFileChooser jfc = new JFileChooser(System
							.getProperty("user.dir"));
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setMultiSelectionEnabled(false);
					if (jfc.showOpenDialog(myFrame) == JFileChooser.APPROVE_OPTION) {
						jt4.setText(jfc.getSelectedFile().getPath());
						jb4.doClick();
					}
					return;
				}

				try {
					File f = new File(jt4.getText());
					// Plain-file branch with the same binary check; the directory branch below
					// only lists files.
					if (f.isFile()) {
						jSelLabel4.setText("");
						FileInputStream fis = new FileInputStream(f);
						byte[] bites = new byte[(int) f.length()];
						fis.read(bites);
						fis.close();
						jta4.setText("");

						String t = new String(bites);
						String[] ts = t.split("\n");
						int h = 0;
						for (h = 0; h < ts.length; h++) {
							if (!ts[h].matches("^(\\p{Print}|\\p{Space})*$")) {
								jta4.setText("<binary File>");
								break;
							}
						}
						if (h == ts.length)
							jta4.setText(t);

						pwhn.cP.Eval_ScriptContent = bites;
						pwhn.cP.synced = false;
						pwhn.cP.Eval_bScriptContent_dirty = false;
						JCenterPanel4.remove(JListPane4);
					} else {
						jSelLabel4.setText("Select eval file:");
						File[] files = f.listFiles();
						listmodel4.clear();
						for (int i = 0; i < files.length; i++)
							if (files[i].isFile())
								listmodel4.addElement(files[i].getName());
						JCenterPanel4.add(JListPane4, BorderLayout.NORTH);
						JCenterPanel4.revalidate();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Stored whichever branch ran, including after a caught exception.
				pwhn.cP.Eval_File = jt4.getText();
				myFrame.repaint();
			}
		});

		jp4.add(jb4);

		EvalPanel.add(jp4, BorderLayout.NORTH);
		JCenterPanel4.add(jsp4, BorderLayout.CENTER);
		EvalPanel.add(JCenterPanel4, BorderLayout.CENTER);

	}

	private static void makeResPanel() {
		jsp5 = new JScrollPane(jta5, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		jcc5.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Res_Method is updated before the view is rebuilt, because Charting and the menu
				// actions read it.
				int sel = jcc5.getSelectedIndex();
				pwhn.cP.Res_Method = sel;

				// indices 0 and 10 are headings: show the plain text results
				if ((sel == 0) || (sel == 10)) {
					// Container.remove fails on null, and Res_graph_pane stays null until a graph
					// view is first chosen. Each branch therefore removes it last, so the other
					// removals still happen and the empty catch lets the failure pass.
					try {
						jp5.remove(jsp5);
						jp5.remove(Res_chartPanel);
						jp5.remove(Res_graph_pane);
					} catch (Exception e1) {
						// empty
					}
					// The text view is added back in the center, and updateChart refreshes its
					// contents.
					jp5.add(jsp5, BorderLayout.CENTER);
					updateChart();
				} else if (sel >= 12) {
					// set graph display
					try {
						jp5.remove(Res_chartPanel);
						jp5.remove(jsp5);
						jp5.remove(Res_graph_pane);
					} catch (Exception e1) {
						// empty
					}
					// Every graph selection builds a new model and JGraph, which is neither
					// editable nor enabled. The old graph is dropped, but Res_graph_zoom keeps its
					// value.
					GraphModel gm = new DefaultGraphModel();
					Res_graph = new JGraph(gm);
					Res_graph.setEditable(false);
					Res_graph.setEnabled(false);
					Res_graph_pane = new JScrollPane(Res_graph);
					// Only the world-map view gets a background image. It is read from
					// "worldmap.png" relative to the working directory.
					if (sel == JGHelper.WORLD_MAP_2D) {
						Res_graph.setBackgroundScaled(true);
						// Scaled to 360x180 times GRPH_BACKGR_SCALE, which gives 2880x1440.
						Image ii = Toolkit.getDefaultToolkit().getImage(
								"worldmap.png").getScaledInstance(
								(int) (360 * GRPH_BACKGR_SCALE),
								(int) (180 * GRPH_BACKGR_SCALE),
								0);
						Res_graph.setBackgroundImage(new ImageIcon(ii));
					}
					// Added without a constraint, which BorderLayout places in the center.
					jp5.add(Res_graph_pane);
					updateChart();

				} else if (sel > 0) {
					try {
						jp5.remove(Res_chartPanel);
						jp5.remove(jsp5);
						jp5.remove(Res_graph_pane);
					} catch (Exception e1) {
						// empty
					}

					// createChart builds the chart and calls updateChart before the panel is
					// placed in the center.
					createChart(sel);
					jp5.add(Res_chartPanel, BorderLayout.CENTER);
				}

			}
		});

		// Makes the text heading the starting choice.
		jcc5.setSelectedIndex(0);

		jta5.setEditable(false);
		jb_chartprefs.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ChartPrefs.show_prefs(true);
			}
		});
		jp_res_north.add(jcc5);
		jp_res_north.add(jb_chartprefs);
		jp5.add(jp_res_north, BorderLayout.NORTH);
		jp5.add(jsp5, BorderLayout.CENTER);

		// Table of runs
		Res_RunTable = new JTable(pwhn.cP.Res_Content.atm);
		Res_RunTable.getColumn("Name").setPreferredWidth(200);
		Res_RunTable.getColumn("type").setPreferredWidth(35);
		Res_RunTable.getColumn("show").setPreferredWidth(20);
		Res_RunTable.getColumn("color").setPreferredWidth(20);
		// Cells of columns whose class is Color are drawn by ColorRenderer.
		Res_RunTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
		Res_RunScrollPane = new JScrollPane(Res_RunTable);
		// Gives the run table a short strip, 300x50, below the result view.
		Res_RunTable.setPreferredScrollableViewportSize(new Dimension(300, 50));
		Res_RunTable
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jp5.add(Res_RunScrollPane, BorderLayout.SOUTH);
		ResPanel.add(jp5, BorderLayout.CENTER);
	}

	/**
	 * Pushes every project field back into the widgets. Each setText fires the document listeners,
	 * which write the same values back and mark the content dirty, so the four dirty flags are
	 * cleared at the end. The three byte contents must be non-null, because new String(byte[])
	 * throws on null.
	 */
	public static void updateWndFields() {
		jta1.setText(pwhn.cP.IP_ScriptContent);
		jt1.setText(pwhn.cP.IP_File);
		jt1a.setText(pwhn.cP.IP_Username);
		jcc.setSelectedIndex(pwhn.cP.IP_Method);
		jsl1.setValue(pwhn.cP.IP_Threads);
		jcb.setSelected(pwhn.cP.IP_bCollPI);

		// jb2 runs only after jt2 is set. When the path is a directory, its click fills all three
		// file lists, so the selections that follow can find their names.
		jta2.setText(new String(pwhn.cP.Init_ScriptContent));
		jt2.setText(pwhn.cP.Init_File);
		if ((pwhn.cP.Init_File != null) && !pwhn.cP.Init_File.equals(""))
			jb2.doClick();
		// Selecting the stored name fires the list listener, which reloads that file's bytes and
		// marks them clean.
		jlist2.setSelectedValue(pwhn.cP.Init_FileInDir, true);

		jta3.setText(new String(pwhn.cP.Upd_ScriptContent));
		jlist3.setSelectedValue(pwhn.cP.Upd_FileInDir, true);
		jt3.setText(pwhn.cP.Upd_File);

		jta4.setText(new String(pwhn.cP.Eval_ScriptContent));
		jlist4.setSelectedValue(pwhn.cP.Eval_FileInDir, true);
		jt4.setText(pwhn.cP.Eval_File);

		// Setting the index fires the jcc5 listener, which rebuilds the result view for this
		// project.
		jcc5.setSelectedIndex(pwhn.cP.Res_Method);
		// setModel rebuilds the table's columns, so the Name width set in makeResPanel has to be
		// applied again.
		Res_RunTable.setModel(pwhn.cP.Res_Content.atm);
		Res_RunTable.getColumn("Name").setPreferredWidth(200);

		// Clears the dirty marks left by the listeners during the refresh; synced is not reset
		// here.
		pwhn.cP.IP_bScriptContent_dirty = false;
		pwhn.cP.Init_bScriptContent_dirty = false;
		pwhn.cP.Eval_bScriptContent_dirty = false;
		pwhn.cP.Upd_bScriptContent_dirty = false;

	}

	/**
	 * Charting.createChart gets the current dataset, chart and panel and returns an array holding
	 * the new chart at index 0 and its dataset at index 1. Both are stored before updateChart
	 * runs, because updateChart reads them.
	 */
	public static void createChart(int iType) {
		Object[] ret_arr = Charting.createChart(iType, Res_dataSet, Res_chart,
				Res_chartPanel);
		Res_chartPanel.setChart((JFreeChart) ret_arr[0]);
		Res_dataSet = (Dataset) ret_arr[1];
		Res_chart = (JFreeChart) ret_arr[0];
		updateChart();
	}

	/**
	 * Passes the current state to Charting, including the text area and Res_graph, which is null
	 * until a graph view has been chosen.
	 */
	public static void updateChart() {
		Charting.updateChart(myFrame, Res_dataSet, Res_chart, Res_chartPanel,
				jta5, Res_graph);
	}

}
