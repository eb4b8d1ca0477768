/*
 * Keeps a chart's display preferences (title, orientation, axis bounds and captions, background
 * image) and moves them between the shared chart MainWindow.Res_chart and a modal Swing dialog.
 * show_prefs copies the chart's current settings into the ChartPrefs held at pwhn.cP.chart_pref,
 * and if asked it builds the dialog with initialize, shows it, and then writes the edited values
 * back with UpdatePrefs. The dialog's fields write into this object as the user types, and the
 * *_changed flags record which bounds were edited so that only those override the chart. Only the
 * image name survives serialization, because the dialog and the File are transient.
 */
package utep.plmr;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Serializable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;

public class ChartPrefs implements Serializable {

	private static final long serialVersionUID = 310719801L;
	/**
	 * Transient, so it is null after deserialization, and initialize creates a new dialog in that
	 * case.
	 */
	public transient JDialog theDia;
	/**
	 * Transient, so it is lost on serialization; UpdatePrefs then falls back to BackgroundImgName,
	 * which is kept.
	 */
	public transient File BackgroundImg = null;
	public String BackgroundImgName = null;
	public PlotOrientation PlotOr = PlotOrientation.HORIZONTAL;
	public String Title;

	/**
	 * X_Min and X_Max hold the values edited in the dialog, while the *_Curr fields hold the
	 * bounds read from the chart by show_prefs.
	 */
	public double X_Min;
	/**
	 * Set only when the field's text parses, and cleared by each initialize, so UpdatePrefs
	 * applies only bounds edited in the latest session.
	 */
	public boolean X_Min_changed = false;
	public double X_Max = 1.0;
	public boolean X_Max_changed = false;
	public double X_Min_Curr;
	public double X_Max_Curr = 1.0;
	public String X_Capt;

	public double Y_Min;
	public boolean Y_Min_changed = false;
	public double Y_Max = 1.0;
	public boolean Y_Max_changed = false;
	public double Y_Min_Curr;
	public double Y_Max_Curr = 1.0;
	public String Y_Capt;

	public ChartPrefs() {
		this.theDia = new JDialog((Frame) null, "Chart Preferences");
	}

	/**
	 * Rebuilds the whole dialog content from the current field values; it must run before the
	 * dialog is packed and shown.
	 */
	public void initialize() {
		if (this.theDia == null)
			this.theDia = new JDialog((Frame) null, "Chart Preferences");
		this.theDia.getContentPane().removeAll();
		this.X_Min_changed = false;
		this.X_Max_changed = false;
		this.Y_Min_changed = false;
		this.Y_Max_changed = false;
		JPanel jptop = new JPanel();
		jptop.add(new JLabel("Plot Orientation"));
		final JComboBox jcc = new JComboBox(new String[] { "Horizontal",
		        "Vertical" });

		// Index 0 maps to HORIZONTAL and index 1 to VERTICAL, both here and in the listener, which
		// updates PlotOr at once.
		jcc.setSelectedIndex((this.PlotOr == PlotOrientation.HORIZONTAL) ? 0
		        : 1);
		jcc.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (jcc.getSelectedIndex() == 0)
					ChartPrefs.this.PlotOr = PlotOrientation.HORIZONTAL;
				else
					ChartPrefs.this.PlotOr = PlotOrientation.VERTICAL;
			}
		});
		jptop.add(jcc);
		this.theDia.getContentPane().add(jptop, BorderLayout.NORTH);
		// Three rows of four cells: a header row, then the X row, then the Y row; the empty label
		// fills the top-left corner.
		JPanel jp = new JPanel(new GridLayout(3, 4));
		jp.add(new JLabel(""));
		jp.add(new JLabel("Min"));
		jp.add(new JLabel("Max"));
		jp.add(new JLabel("Caption"));
		jp.add(new JLabel("X:"));
		final JTextField jt_xmin = new JTextField(new Double(this.X_Min)
		        .toString(), 5);
		if (this.X_Min == Double.NaN)
			jt_xmin.setEditable(false);
		// The text is parsed on every edit, e.g. typing "-2.5" gives "-" (skipped), "-2", "-2."
		// and "-2.5", each stored as it parses. Text that does not parse shows a message on each
		// keystroke and keeps the last good value. An emptied field also keeps the last value.
		jt_xmin.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				if (jt_xmin.getText().length() > 0) {
					// a lone minus sign is an unfinished number, not an error
					if (jt_xmin.getText().length() == 1
					        && jt_xmin.getText().equals("-"))
						return;
					try {
						ChartPrefs.this.X_Min = new Double(jt_xmin.getText())
						        .doubleValue();
						ChartPrefs.this.X_Min_changed = true;
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,
						        "Please enter a real value!");
					}
				}
			}
		});
		jp.add(jt_xmin);
		final JTextField jt_xmax = new JTextField(new Double(this.X_Max)
		        .toString(), 5);
		if (this.X_Max == Double.NaN)
			jt_xmax.setEditable(false);
		jt_xmax.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				if (jt_xmax.getText().length() > 0) {
					if (jt_xmax.getText().length() == 1
					        && jt_xmax.getText().equals("-"))
						return;
					try {
						ChartPrefs.this.X_Max = new Double(jt_xmax.getText())
						        .doubleValue();
						ChartPrefs.this.X_Max_changed = true;
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,
						        "Please enter a real value!");
					}
				}
			}
		});
		jp.add(jt_xmax);
		// Captions are copied verbatim with no parsing; a null caption starts as an empty field.
		final JTextField jt_xcapt = new JTextField(this.X_Capt, 10);
		jt_xcapt.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				ChartPrefs.this.X_Capt = jt_xcapt.getText();
			}
		});
		jp.add(jt_xcapt);
		jp.add(new JLabel("Y:"));
		final JTextField jt_ymin = new JTextField(new Double(this.Y_Min)
		        .toString(), 5);
		// Same parse-on-edit rule as the X bounds.
		jt_ymin.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				if (jt_ymin.getText().length() > 0) {
					if (jt_ymin.getText().length() == 1
					        && jt_ymin.getText().equals("-"))
						return;
					try {
						ChartPrefs.this.Y_Min = new Double(jt_ymin.getText())
						        .doubleValue();
						ChartPrefs.this.Y_Min_changed = true;
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,
						        "Please enter a real value!");
					}
				}
			}
		});
		jp.add(jt_ymin);
		final JTextField jt_ymax = new JTextField(new Double(this.Y_Max)
		        .toString(), 5);
		jt_ymax.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				if (jt_ymax.getText().length() > 0) {
					if (jt_ymax.getText().length() == 1
					        && jt_ymax.getText().equals("-"))
						return;
					try {
						ChartPrefs.this.Y_Max = new Double(jt_ymax.getText())
						        .doubleValue();
						ChartPrefs.this.Y_Max_changed = true;
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null,
						        "Please enter a real value!");
					}
				}
			}
		});
		jp.add(jt_ymax);
		final JTextField jt_ycapt = new JTextField(this.Y_Capt, 10);
		// Same verbatim copy as the X caption.
		jt_ycapt.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				ChartPrefs.this.Y_Capt = jt_ycapt.getText();
			}
		});
		jp.add(jt_ycapt);
		this.theDia.getContentPane().add(jp, BorderLayout.CENTER);

		JPanel jp_bottom = new JPanel();

		JButton jb = new JButton("Background Image");
		// The chooser opens in the working directory and preselects any earlier image; cancelling
		// leaves both image fields unchanged.
		jb.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(System
				        .getProperty("user.dir"));
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setMultiSelectionEnabled(false);
				if (ChartPrefs.this.BackgroundImgName != null)
					jfc.setSelectedFile(new File(
					        ChartPrefs.this.BackgroundImgName));
				if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					ChartPrefs.this.BackgroundImg = jfc.getSelectedFile();
					ChartPrefs.this.BackgroundImgName = jfc.getSelectedFile()
					        .getAbsolutePath();
				}
			}
		});

		jp_bottom.add(new JLabel("Title:"));
		final JTextField jt_tit = new JTextField(this.Title, 15);
		// Same verbatim copy as the captions.
		jt_tit.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				Upd();
			}

			public void removeUpdate(DocumentEvent e) {
				Upd();
			}

			public void changedUpdate(DocumentEvent e) {
				Upd();
			}

			private void Upd() {
				ChartPrefs.this.Title = jt_tit.getText();
			}
		});
		jp_bottom.add(jt_tit);

		jp_bottom.add(jb);
		this.theDia.getContentPane().add(jp_bottom, BorderLayout.SOUTH);
	}

	/**
	 * Acts only when pwhn.cP.Res_Method is 1 to 9. Values below 7 cast the plot to XYPlot and 7 to
	 * 9 to CategoryPlot, so the chart's plot type must match that value or the cast fails.
	 */
	public static void show_prefs(boolean show) {

		if ((pwhn.cP.Res_Method <= 0) || (pwhn.cP.Res_Method >= 10))
			return;
		JFreeChart chart = MainWindow.Res_chart;
		ChartPrefs cp = pwhn.cP.chart_pref;
		cp.Title = chart.getTitle().getText();
		if (pwhn.cP.Res_Method < 7) {
			XYPlot xy = (XYPlot) chart.getPlot();
			cp.PlotOr = xy.getOrientation();
			ValueAxis va = xy.getDomainAxis();
			cp.X_Min_Curr = va.getLowerBound();
			// The stored bounds only ever widen to cover the chart's, e.g. a stored X_Min of 0
			// with a chart lower bound of -3 becomes -3, while a chart bound of 2 leaves it at 0.
			if (cp.X_Min_Curr < cp.X_Min)
				cp.X_Min = cp.X_Min_Curr;
			cp.X_Max_Curr = va.getUpperBound();
			if (cp.X_Max_Curr > cp.X_Max)
				cp.X_Max = cp.X_Max_Curr;
			cp.X_Capt = va.getLabel();
			va = xy.getRangeAxis();
			cp.Y_Min_Curr = va.getLowerBound();
			if (cp.Y_Min_Curr < cp.Y_Min)
				cp.Y_Min = cp.Y_Min_Curr;
			cp.Y_Max_Curr = va.getUpperBound();
			if (cp.Y_Max_Curr > cp.Y_Max)
				cp.Y_Max = cp.Y_Max_Curr;
			cp.Y_Capt = va.getLabel();
		} else {
			CategoryPlot xy = (CategoryPlot) chart.getPlot();
			cp.PlotOr = xy.getOrientation();
			CategoryAxis ca = xy.getDomainAxis();
			// A category axis has no numeric bounds, so the X current values become NaN and the
			// stored X bounds are left alone. In this branch the Y bounds are not widened either.
			cp.X_Min_Curr = Double.NaN;
			cp.X_Max_Curr = Double.NaN;
			cp.X_Capt = ca.getLabel();
			ValueAxis va = xy.getRangeAxis();
			cp.Y_Min_Curr = va.getLowerBound();
			cp.Y_Max_Curr = va.getUpperBound();
			cp.Y_Capt = va.getLabel();
		}
		if (show) {
			// initialize empties the dialog first, so opening the preferences again builds the
			// content pane afresh.
			cp.initialize();
			// Making the dialog modal makes setVisible block until it is closed, so UpdatePrefs
			// below sees the finished edits.
			cp.theDia.pack();
			cp.theDia.setModal(true);
			cp.theDia.setVisible(true);
			UpdatePrefs(cp);
		}
	}

	/**
	 * Applies the preferences to the chart, guarded by the same Res_Method range as show_prefs.
	 * Title, orientation and captions are always written, while axis bounds are written only where
	 * their flag is set.
	 */
	public static void UpdatePrefs(ChartPrefs cp) {
		if ((pwhn.cP.Res_Method <= 0) || (pwhn.cP.Res_Method >= 10))
			return;
		JFreeChart chart = MainWindow.Res_chart;
		chart.getTitle().setText(cp.Title);
		// The chosen File takes priority; after deserialization it is null, so the saved path is
		// used instead.
		if (cp.BackgroundImg != null) {
			Image i = Toolkit.getDefaultToolkit().getImage(
			        cp.BackgroundImg.getAbsolutePath());
			chart.getPlot().setBackgroundImage(i);
		} else if (cp.BackgroundImgName != null) {
			try {
				Image i = Toolkit.getDefaultToolkit().getImage(
				        cp.BackgroundImgName);
				chart.getPlot().setBackgroundImage(i);
			} catch (Exception e) {
			}
		}
		// The Res_Method value selects the plot cast here, as in show_prefs.
		if (pwhn.cP.Res_Method < 7) {
			XYPlot xy = (XYPlot) chart.getPlot();
			xy.setOrientation(cp.PlotOr);
			ValueAxis va = xy.getDomainAxis();
			if (cp.X_Min_changed)
				va.setLowerBound(cp.X_Min);
			if (cp.X_Max_changed)
				va.setUpperBound(cp.X_Max);
			va.setLabel(cp.X_Capt);
			va = xy.getRangeAxis();
			if (cp.Y_Min_changed)
				va.setLowerBound(cp.Y_Min);
			if (cp.Y_Max_changed)
				va.setUpperBound(cp.Y_Max);
			va.setLabel(cp.Y_Capt);
		} else {
			CategoryPlot xy = (CategoryPlot) chart.getPlot();
			xy.setOrientation(cp.PlotOr);
			// A category domain axis only takes the caption; its bounds are never set.
			CategoryAxis ca = xy.getDomainAxis();
			ca.setLabel(cp.X_Capt);
			ValueAxis va = xy.getRangeAxis();
			if (cp.Y_Min_changed)
				va.setLowerBound(cp.Y_Min);
			if (cp.Y_Max_changed)
				va.setUpperBound(cp.Y_Max);
			va.setLabel(cp.Y_Capt);
		}
		// Both the frame and the chart panel are repainted so the changes show at once.
		MainWindow.myFrame.repaint();
		MainWindow.Res_chartPanel.repaint();
	}
}
