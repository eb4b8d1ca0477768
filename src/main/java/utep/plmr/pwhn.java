/*
 * Starts the application and holds its shared static state: the current Project in cP, the main
 * window and the latest Runners. At startup it warns when no SSH agent shows up in the
 * environment, then creates the Project and the window. Before each run, go calls
 * checkAndSaveFiles, which writes every script whose dirty flag is set and names missing files by
 * timestamp. SaveGraphAs exports a JGraph view as a JPEG image.
 */
package utep.plmr;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.jgraph.JGraph;

public class pwhn{
    static MainWindow wnd;
    static Thread theR;
    static Runners r;
    static JButton jB;
    public static Project cP;

    public static void main(String[] args){
        new pwhn();
    }

    public pwhn(){
        // Runs env with bEcho cleared and searches its captured stdout for SSH_AGENT_PID; the test
        // only checks that the variable name appears somewhere in the text.
        CmdExecer ce = new CmdExecer("/usr/bin/env", null, null);
        ce.bEcho = false;
        ce.run();
        if(new String(ce.stdout).indexOf("SSH_AGENT_PID") < 0){
            JOptionPane.showMessageDialog(
                MainWindow.myFrame,
                "You have no SSH-Agent running!\n" +
                "This is only advisable if your Key has en empty passphrase (which by itself is not advisable).",
                "No SSH Agent running",
                JOptionPane.WARNING_MESSAGE
            );
        }

        // The Project is created before MainWindow, so cP already holds it while the window is
        // being built.
        cP = new Project();

        wnd = new MainWindow();
    }

    /**
     * Shows a dialog and starts nothing when a script cannot be written; otherwise r is replaced
     * by a new Runners built from the index selected in MainWindow.jcc, the progress bar and the
     * name n.
     */
    public static void go(JProgressBar jpb, String n){
        if(!checkAndSaveFiles()){
            JOptionPane.showMessageDialog(MainWindow.myFrame, "Error while trying to save Files!");
            return;
        }
        r = new Runners(MainWindow.jcc.getSelectedIndex(), jpb, n);
        r.start();
    }

    /**
     * Acts on the Runners from the most recent go call, then redraws the chart.
     */
    public static void stop(){
        r.stop();
        update();
    }

    public static void update(){
        MainWindow.updateChart();
    }

    /**
     * Handles IP, Init, Update and Eval in that order and returns false at the first write
     * failure, leaving that script and later ones dirty while earlier ones stay saved. Only
     * scripts that were written clear their flags, and the window fields are refreshed only if
     * something was written.
     */
    protected static boolean checkAndSaveFiles(){
        boolean bChanged_some = false;

//all fields which are empty will be filled with timestamps!
//beware of files already exisiting
//with same filenames

        if(cP.IP_bScriptContent_dirty){
            try{
				String fname;
				if((cP.IP_File != null) && (!cP.IP_File.equals(""))){
					fname = cP.IP_File;
				}else{
					// With no IP file set, the text goes to 'IPs-' plus the current epoch
					// milliseconds in the working directory, and IP_File then becomes that file's
					// absolute path.
					fname = new StringBuffer("IPs-").append(Calendar.getInstance().getTimeInMillis()).toString();
				}
				// Written as text in the platform default charset, unlike the byte array scripts
				// below.
				BufferedWriter bfw = new BufferedWriter(new FileWriter(fname) );
				bfw.write(cP.IP_ScriptContent);
				bfw.close();
				cP.IP_File = (new File(fname)).getAbsolutePath();
				cP.IP_bScriptContent_dirty = false;
				bChanged_some = true;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
        }

        if(cP.Init_bScriptContent_dirty){
            String fname = null;
            try{
                // In directory mode the script goes to Init_File/Init_FileInDir, with the name set
                // to 'Init-' plus milliseconds when it is empty.
                if(cP.Init_FileIsDir){
                    if((cP.Init_FileInDir != null) && (!"".equals(cP.Init_FileInDir))){
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Init_FileInDir).toString();
                    }else{
                        cP.Init_FileInDir = new StringBuffer("Init-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Init_FileInDir).toString();
                    }
                }else{
                    if(((cP.Init_File != null)) && ((!"".equals(cP.Init_File)))){
                        fname = cP.Init_File;
                    }else{
                        // With no Init file set, this makes a 'scripts-' directory, switches the
                        // project to directory mode and stores the script in it as 'Init-';
                        // because Init is handled before Update and Eval, their scripts then go
                        // into the same directory.
                        fname = new StringBuffer("scripts-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        File f = new File(fname);
                        f.mkdir();
                        cP.Init_FileIsDir = true;
                        cP.Init_File = f.getAbsolutePath();
                        fname = new StringBuffer("Init-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        cP.Init_FileInDir = fname;
                        fname = new StringBuffer(cP.Init_File).append("/").append(cP.Init_FileInDir).toString();
                    }
                }
                FileOutputStream fos = new FileOutputStream(fname);
                fos.write(cP.Init_ScriptContent);
                fos.close();
                new File(fname).setExecutable(true);
                cP.Init_bScriptContent_dirty = false;
                bChanged_some = true;
            }catch(Exception e){
                // Prints the chosen path so that a failed write shows which file it was.
                System.out.println(new StringBuffer("fname=").append(fname).toString());
                e.printStackTrace();
                return false;
            }
        }

        if(cP.Upd_bScriptContent_dirty){
            try{
                String fname;
                // Update follows Init_FileIsDir rather than a flag of its own, so its script is
                // stored inside the Init directory whenever that mode is on.
                if(cP.Init_FileIsDir){
                    if((cP.Upd_FileInDir != null) && (!cP.Upd_FileInDir.equals(""))){
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Upd_FileInDir).toString();
                    }else{
                        cP.Upd_FileInDir = new StringBuffer("Agg-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Upd_FileInDir).toString();
                    }
                }else{
                    if(((cP.Upd_File != null)) && ((!cP.Upd_File.equals("")))){
                        fname = cP.Upd_File;
                    }else{
                        // Outside directory mode with no file set, a new 'scripts-' directory is
                        // made and Upd_File stores the full path, while the project stays in
                        // single-file mode.
                        fname = new StringBuffer("scripts-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        File f = new File(fname);
                        f.mkdir();
                        // Gen is a single file here: the script is saved as a file of its own
                        fname = new StringBuffer("Agg-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        cP.Upd_File = new StringBuffer(f.getAbsolutePath()).append("/").append(fname).toString();
                        fname = cP.Upd_File;
                    }
                }
                FileOutputStream fos = new FileOutputStream(fname);
                fos.write(cP.Upd_ScriptContent);
                fos.close();
                new File(fname).setExecutable(true);
                cP.Upd_bScriptContent_dirty = false;
                bChanged_some = true;
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }

        if(cP.Eval_bScriptContent_dirty){
            try{
                String fname;
                // Eval follows the same rules as Update, with the 'Eval-' prefix.
                if(cP.Init_FileIsDir){
                    if((cP.Eval_FileInDir != null) && (!cP.Eval_FileInDir.equals(""))){
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Eval_FileInDir).toString();
                    }else{
                        cP.Eval_FileInDir = new StringBuffer("Eval-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        fname = new StringBuffer(String.valueOf(cP.Init_File)).append("/").append(cP.Eval_FileInDir).toString();
                    }
                }else{
                    if(((cP.Eval_File != null)) && ((!cP.Eval_File.equals("")))){
                        fname = cP.Eval_File;
                    }else{
                        fname = new StringBuffer("scripts-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        File f = new File(fname);
                        f.mkdir();
                        // Gen is a single file here: the script is saved as a file of its own
                        fname = new StringBuffer("Eval-").append(Calendar.getInstance().getTimeInMillis()).toString();
                        cP.Eval_File = new StringBuffer(f.getAbsolutePath()).append("/").append(fname).toString();
                        fname = cP.Eval_File;
                    }
                }
                FileOutputStream fos = new FileOutputStream(fname);
                fos.write(cP.Eval_ScriptContent);
                fos.close();
                new File(fname).setExecutable(true);
                cP.Eval_bScriptContent_dirty = false;
                bChanged_some = true;
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
        // Refreshes the window so it shows the file names chosen above.
        if(bChanged_some){
            MainWindow.updateWndFields();
        }
        return true;
    }

    public static void SaveGraphAs(JGraph g){
        JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        if(jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
            try{
                Color bg = g.getBackground();
                // Renders the graph on its own background colour with an inset of 0 and writes it
                // as JPEG to the chosen file; failures are only printed.
                BufferedImage img = g.getImage(bg, 0);
                ImageIO.write(img, "JPEG", jfc.getSelectedFile());
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

} // pwhn
