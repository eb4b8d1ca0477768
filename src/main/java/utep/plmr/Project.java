/*
 * Holds all settings of one session in a single serializable object: for each of the IP, Init,
 * Update and Eval stages a file path, the script text or bytes and a dirty flag, plus the result
 * runs in a RunCollection and chart preferences. SaveToFile writes the whole object graph with
 * Java serialization, and LoadFromFile reads such a file back as a new instance. Both use Swing
 * file dialogs opened in the working directory. The constructor seeds the results with two sample
 * runs.
 */
package utep.plmr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class Project implements Serializable{
    /**
     * Stored project files can be read back only while this value stays the same; a different
     * value makes ObjectInputStream reject them.
     */
    private static final long serialVersionUID = 31071980L;

    public ChartPrefs chart_pref = new ChartPrefs();

    /**
     * Volatile but not transient, so it is saved with the project like the other fields.
     */
    public volatile boolean synced;

    //IP relevant
    public String IP_File = "";

    public String IP_ScriptContent = "";
    /**
     * When true, pwhn.checkAndSaveFiles writes IP_ScriptContent to disk and then clears the flag;
     * the Init, Upd and Eval flags work the same way.
     */
    public boolean IP_bScriptContent_dirty;

    public String IP_Username = "";
    public int IP_Method;
    public int IP_Threads;
    public boolean IP_bCollPI = true;
    
    //Init relevant
    public String Init_File = "";
    /**
     * When true, Init_File names a directory, and the Init, Upd and Eval scripts are stored in it
     * under their FileInDir names; checkAndSaveFiles switches this on when no Init file is set.
     */
    public boolean Init_FileIsDir;
    public boolean Init_File3in1;
    public String Init_FileInDir = "";
    public byte[] Init_ScriptContent = new byte[0];
    public boolean Init_bScriptContent_dirty;

    //Update relevant
    public String Upd_File = "";
    public String Upd_FileInDir = "";
    public byte[] Upd_ScriptContent = new byte[0];
    public boolean Upd_bScriptContent_dirty;

    //Eval relevant
    public String Eval_File = "";
    public String Eval_FileInDir = "";
    public byte[] Eval_ScriptContent = new byte[0];
    public boolean Eval_bScriptContent_dirty;

    //Results
    public int Res_Method;
    public utep.plmr.RunCollection Res_Content = new utep.plmr.RunCollection();

    /**
     * Seeds two runs of type 0, each with four of four jobs completed; run0 has a runtime of 4 ms
     * and run1 20 ms, and each data line is one '(name,value)' pair.
     */
    public Project(){
        Res_Content.addRun(
                "run0",
                "(20,1.2)\n(6,4.5)\n(18,0.5)\n(2,6.19)",
                4, 0, 4, 4);
        Res_Content.addRun(
                "run1",
                "(65,6.2)\n(65,2.8)\n(56,10.49)\n(44,8.5)",
                20, 0, 4, 4);
    }

    public void SaveToFile(){
        JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        if(jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
            try{
                ObjectOutputStream oos = new ObjectOutputStream(
                                         new BufferedOutputStream(
                                         new FileOutputStream(jfc.getSelectedFile())));
                // Serializes the whole reachable graph, so every non-transient field type reached
                // from here, such as ChartPrefs, RunInfo and PathInfo, must be Serializable;
                // otherwise writeObject throws and the catch below reports the error.
                oos.writeObject(this);
                oos.close();
            }catch(Exception ex){
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Error while saving the project!");
            }
        }
    }

    /**
     * Returns a new Project and leaves this one untouched; the result is null when the dialog is
     * cancelled or reading fails, so callers must check it before use.
     */
    public Project LoadFromFile(){
        JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        Project p = null;
        if(jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
            try{
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(jfc.getSelectedFile())));
                // A file holding some other object fails this cast with ClassCastException, which
                // the catch reports like any read error.
                p = (Project)(ois.readObject());
                ois.close();
            }catch(Exception ex){
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, "Error while loading the project!");
            }
        }
        return p;
    }

    public String toString(){
        return new String(
        new StringBuffer("IP{\n\tFile:").append(IP_File).append("\n")
             .append("\tScript:").append(IP_ScriptContent).append("\n")
             .append("\tUser:").append(IP_Username).append("\n")
             .append("\tMethod:").append(IP_Method).append("\n")
             .append("}\n")
             .append("Init{\n")
             .append("\tFile:").append(Init_File).append("\n")
             .append("\tScript:").append(Init_ScriptContent).append("\n")
             .append("\tDir:").append(Init_FileIsDir).append("\n")
             .append("\tFInDir:").append(Init_FileInDir).append("\n")
             .append("}")
             .append("Upd{\n")
             .append("\tFile:").append(Upd_File).append("\n")
             .append("\tScript:").append(Upd_ScriptContent).append("\n")
             .append("\tFInDir:").append(Upd_FileInDir).append("\n")
             .append("}")
             .append("Eval{\n")
             .append("\tFile:").append(Eval_File).append("\n")
             .append("\tScript:").append(Eval_ScriptContent).append("\n")
             .append("\tFInDir:").append(Eval_FileInDir).append("\n")
             .append("}")
             .append("Res{\n")
             .append("\tMeth:").append(Res_Method).append("\n")
             .append("\tCont:").append(Res_Content).append("\n")
             .append("}")
             .toString()
        );
    }
} //Prj
