/*
 * Keeps the list of result runs and shows it in a Swing table through a nested model whose rows
 * are RunInfo objects. Runs are added with addRun, extended in place by updateRun as data and job
 * counts arrive, removed with delRun, and transposed by XChangeSerCat. Each change fires the
 * matching table event and, once the main frame exists, redraws the chart. Each RunInfo stores its
 * data both as text and as bytes, together with a colour, job and byte counters, and an optional
 * PathInfo that getInfos summarizes.
 */
package utep.plmr;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;

import utep.plmr.server.PathInfo;

public class RunCollection implements Serializable{
    private static final long serialVersionUID = 310719802L;

    /**
     * Because it is transient it is not saved, and it is null in an instance read back by
     * ObjectInputStream, since field initializers do not run during deserialization.
     */
    public transient AbstractTableModel atm = new myTableModel(this);
    private ArrayList Runs = new ArrayList();
    private String[] columnNames = {"show", "color", "Name", "type", "returned/#jobs", "runtime/ms"};
    /**
     * Indexed by RunInfo.type, so types run from 0 to 5; XChangeSerCat creates type 5 runs, which
     * show as 'n/a'.
     */
    private String[] TypeNames = {"Script", "Native", "FP-FTT", "FP-KBT", "CO-KBT", "n/a"};
    private DrawingSupplier drawSuppl = new DefaultDrawingSupplier();

    public static class myTableModel extends AbstractTableModel{

	final RunCollection rcoll;

	public myTableModel(RunCollection coll){
	    rcoll = coll;
	}

	public int getRowCount(){
	    return (rcoll.Runs.size());
	}

	public int getColumnCount(){
	    return (rcoll.columnNames.length);
	}

	public String getColumnName(int col){
	    return rcoll.columnNames[col];
	}

	/**
	 * Columns follow columnNames; for run0 of a new Project this row reads true, its colour,
	 * 'run0', 'Script', '4/4' and 4.
	 */
	public Object getValueAt(int row, int col){
	    RunInfo ri = (RunInfo)rcoll.Runs.get(row);
	    switch(col){
		case 0: return new Boolean(ri.bVisible);
		case 1: return ri.runColor;
		case 2: return ri.Name;
		case 3: return rcoll.TypeNames[ri.type];
		case 4: return ri.totalJobs < 0 ? 
		         "n/a" :
		         new String(new StringBuffer(String.valueOf(ri.completedJobs)).append("/").append(ri.totalJobs).toString());
		case 5: return ri.millis < 0 ? 
		         "n/a" :
		         new Long(ri.millis);
	    }
	    return null;
	}

	/**
	 * Only column 0 is editable, so table editing reaches just the first case; any call still
	 * fires a cell update and redraws the chart and frame.
	 */
	public void setValueAt(Object value, int row, int col){
	    RunInfo ri = (RunInfo)rcoll.Runs.get(row);
	    switch(col){
		case 0: ri.bVisible = ((Boolean)value).booleanValue(); break;
		case 1: ri.Name = (String)value; break;
		case 2: ri.millis = ((Long)value).longValue(); break;
		default:
	    }
	    fireTableCellUpdated(row, col);
	    MainWindow.updateChart();
	    MainWindow.myFrame.repaint();
	}

	public Class getColumnClass(int c){
	    // Takes the class from the value in row 0, so column 5 reports String when that row's
	    // runtime is 'n/a' and Long otherwise; Boolean in column 0 lets the table draw a checkbox.
	    return(getValueAt(0, c).getClass());
	}

	public boolean isCellEditable(int row, int col){
	    if(col == 0){
		return true; //main show checkbox can be set by user
	    }
	    return false;
	}
    }

    /**
     * Appends a visible run and returns its index, which is the last row; the chart redraw is
     * skipped when data is null or the main frame does not exist yet.
     */
    public int addRun(String name, byte[] data, long millis, int type, int totalJobs, int completedJobs){
        Runs.add(new RunInfo(name, data, millis, true, type, totalJobs, completedJobs));
        atm.fireTableRowsInserted(Runs.size()-1, Runs.size()-1);
        if(data != null && MainWindow.myFrame != null){ MainWindow.updateChart(); MainWindow.myFrame.repaint(); }
        return Runs.size()-1;
    }

    public int addRun(String name, String data, long millis, int type, int totalJobs, int completedJobs){
    	Runs.add(new RunInfo(name, data, millis, true, type, totalJobs, completedJobs));
        atm.fireTableRowsInserted(Runs.size()-1, Runs.size()-1);
    	if(data != null && MainWindow.myFrame != null){ MainWindow.updateChart(); MainWindow.myFrame.repaint(); }
    	return Runs.size()-1;
    }

    /**
     * Adds the run first, then attaches the path tree and the client byte total to the index that
     * call returned.
     */
    public int addRun(String name, byte[] data, long millis, int type, int totalJobs, int completedJobs, PathInfo pathInfo, long len){
        int i = addRun(name, data, millis, type, totalJobs, completedJobs);
        getRun(i).pi = pathInfo;
        getRun(i).sumClientIn = len;
        return i;
    }

    public void addPathInfo(int i, PathInfo pi){
        getRun(i).pi = pi;
    }

    /**
     * Merges a progress report into run i: completedJobs and the two sums are increments, while
     * millis replaces the stored runtime only when positive, so passing 0 keeps the old value.
     */
    public void updateRun(int i, byte[] addTo, long millis,
    int completedJobs, long addToIn, long addToExecT)
        throws IOException
    {
        RunInfo ri = (RunInfo)Runs.get(i);
        ri.completedJobs += completedJobs;
        if(millis > 0) { ri.millis = millis; }
        if(addTo != null && addTo.length > 0){
            // Appends to the text form and adds a newline only if addTo lacks one: Data '(1,2)\n'
            // with addTo '(3,4)' becomes '(1,2)\n(3,4)\n'.
            ri.Data = new StringBuffer(String.valueOf(ri.Data)).append(new String(addTo)).append((addTo[addTo.length-1] == '\n') ? "" : "\n").toString();
            // The byte form gets addTo exactly as sent, without the added newline, so in that
            // example it ends with '(3,4)'.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            
            b.write(ri.bData);
            b.write(addTo);
            ri.bData = b.toByteArray();
        }
        ri.sumClientIn += addToIn;
        ri.sumLinkExecTimes += addToExecT;
        atm.fireTableRowsUpdated(i, i);
        if(MainWindow.myFrame != null){ MainWindow.updateChart(); MainWindow.myFrame.repaint(); }
    }

    public void delRun(int row){
        Runs.remove(row);
        atm.fireTableRowsDeleted(row, row);
        if(MainWindow.myFrame != null){ MainWindow.updateChart(); MainWindow.myFrame.repaint(); }
    }

    public RunInfo getRun(int i){
        return (RunInfo)Runs.get(i);
    }

    public RunInfo[] getRuns(){
        return (RunInfo[])Runs.toArray(new RunInfo[0]);
    }

    /**
     * Transposes the runs. Data line i of every run must read '(name,value[,extra])' with the same
     * name in all runs, and it becomes the line '(runName,value[,extra])' of a new run named after
     * that name. Run 0 sets the number of lines. A mismatch shows a dialog and returns with the
     * runs unchanged, and any other exception, such as from an empty collection, is only printed.
     * For the two sample runs, the first lines name 20 and 65, so the name check fails.
     */
    public void XChangeSerCat(){
        ArrayList newR = new ArrayList();
        RunInfo[] rs = getRuns();
        try{
            String[] d = rs[0].Data.split("\n");
            for(int i = 0; i < d.length; i++){
                String run0item = d[i];
                run0item = run0item.substring(1, run0item.length() - 1);
                String[] run0items = run0item.split(",");
                String run_name = run0items[0];
                String newdata = "";
                for(int j = 0; j < rs.length; j++){
                    String[] jd = rs[j].Data.split("\n");
                    if(jd.length <= i){
                        JOptionPane.showMessageDialog(null, "Number of elements in Runs do not match");
                        return;
                    }
                    String item = jd[i];
                    item = item.substring(1, item.length() - 1);
                    String[] items = item.split(",");
                    if(!run_name.equals(items[0])){
                        JOptionPane.showMessageDialog(null, "Names of elements do not match");
                        return;
                    }
                    String el = new StringBuffer("(").append(rs[j].Name).append(",").append(items[1]).toString();
                    if(items.length > 2){
                        el = new StringBuffer(el).append(",").append(items[2]).toString();
                    }
                 el = new StringBuffer(el).append(")\n").toString();
                 newdata = new StringBuffer(newdata).append(el).toString();
                }
                // New runs get type 5 and negative runtime and job counts, so the table shows
                // 'n/a' for type, jobs and runtime.
                newR.add(new RunInfo(run_name, newdata, -1L, true, 5, -1, -1));
            }
            // The list is replaced only after every line has been rebuilt, so a failure part way
            // through leaves the old runs in place.
            Runs = newR;
            atm.fireTableDataChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inner, not static: each RunInfo takes its colour from the enclosing collection's drawSuppl
     * in creation order, and serializing a run also writes that collection.
     */
    public class RunInfo implements Serializable{

        private static final long serialVersionUID = 310719803L;

        public String Name = "";
        public boolean bVisible;
        public String Data = "";
        public byte[] bData = new byte[0];

        public long millis;
        public int type;
        public int totalJobs;
        public int completedJobs;
        public PathInfo pi;
        public Color runColor;

        public long sumClientIn;
        public long sumLinkExecTimes;

        public RunInfo(
                            String Name,
                            long millis, //miliseconds runtime of the run
                            boolean bVisible,
                            int type,
                            int totalJobs, //#jobs that had to be processed
                            int completedJobs //#jobs correctly executed
        ){
            this.millis = millis;
            this.bVisible = bVisible;
            this.Name = Name;
            this.type = type;
            this.totalJobs = totalJobs;
            this.completedJobs = completedJobs;
            runColor = (Color)drawSuppl.getNextPaint();
        }

        public RunInfo(
                            String Name,
                            byte[] Data,
                            long millis,
                            boolean bVisible,
                            int type,
                            int totalJobs, //#jobs that had to be processed
                            int completedJobs //#jobs correctly executed
        ){
            this(Name, millis, bVisible, type, totalJobs, completedJobs);
            if(Data != null){
                this.bData = Data;
                this.Data = new String(Data);
            }
        }

        public RunInfo(
                            String Name,
                            String Data,
                            long millis,
                            boolean bVisible,
                            int type,
                            int totalJobs, //#jobs that had to be processed
                            int completedJobs //#jobs correctly executed
        ){
            this(Name, millis, bVisible, type, totalJobs, completedJobs);
            if(Data != null){
                this.bData = Data.getBytes();
                this.Data = Data;
            }
        }

        //builds a textual statistics summary of this run
        public String getInfos(){
            // Averages use float division, so a completedJobs or totalJobs of 0 puts Infinity or
            // NaN in the text instead of throwing; for run1, 20 ms over 4 jobs gives 5.0 ms per
            // hop, and 4 of 4 gives 100.0%.
            String temps = new StringBuffer("'").append(Name).append("':\n")
                    .append("Time:\t\t").append(millis).append("\n")
                    .append("Avg. ms/hop:\t\t").append((float)millis/(float)completedJobs).append("\n")
                    .append("Client bytes in:\t\t").append(sumClientIn).append("\n")
                    .append("% answered/all asked:\t").append(completedJobs*100F/totalJobs).append("%\n")
                    .toString();

            switch(type){
                case 1: //BEWARE of fall-throughs - watch for "break;"
                    // Type 1 has no path tree, so these lines come from the sums alone: fan-in is
                    // the completed job count, and path length is fixed at 1.
                    temps = new StringBuffer(temps).append("Avg. bytes/link:\t").append((float)sumClientIn/(float)completedJobs).append("\n")
                            .append("Avg. bytes/msec:\t").append(sumClientIn/(float)sumLinkExecTimes).append("\n")
                            .append("Avg. link delay:\t").append(sumLinkExecTimes/(float)completedJobs).append("\n") //ms per link
                            .append("Avg. fan-in:\t\t").append(completedJobs).append("\n")
                            .append("Avg. path length:\t").append("1").append("\n").toString();
                    break;

                case 2:
                case 3:
                case 4:
                    // Types 2 to 4 need a PathInfo; without one, only the common lines are
                    // returned.
                    if(pi != null){
                        temps = new StringBuffer(temps).append("% answered/ring size:\t").append(completedJobs*100F/pi.ringSize).append("%\n").toString();

                        // StatsBuilderVisitor is an inner class of Visitors, so an enclosing
                        // Visitors instance is created first; the tree walk starts at level 0.
                        Visitors.StatsBuilderVisitor sbv = (new Visitors()).new StatsBuilderVisitor();
                        JGHelper.traversePath(pi, sbv, 0);
                        temps = new StringBuffer(temps).append(sbv.toString()).append("\n").toString();
                    }
                    break;

                default:
            }
            return temps;
        }
    } //RunInfo
} //RunCollection
