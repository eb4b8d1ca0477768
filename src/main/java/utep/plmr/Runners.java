/*
 * Runs or syncs the current project on a background thread, using one of three runners. One calls
 * the local PLMR script. One drives ssh and rsync per host itself. One hands a build message to a
 * server on the first host. The constructor settles the requested type against the project's sync
 * state through confirmation dialogs, then wraps the chosen Runnable in a thread that start()
 * launches. stop() clears the shared bRunning flag, interrupts that thread and resets the buttons
 * and progress bar. Every runner reads settings from pwhn.cP, records results in its Res_Content
 * and calls pwhn.stop() when it finishes.
 */
package utep.plmr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import utep.plmr.server.PathInfo;
import utep.plmr.server.messages.BuildMessage;
import utep.plmr.server.messages.RSyncReqMessage;
import utep.plmr.server.messages.RSyncSentMessage;
import utep.plmr.server.messages.ResultMessage;
import utep.plmr.server.plmr_server_main;

public class Runners
{
	/**
	 * Values of method: the constructor picks SYNC when no run name is given and EXEC otherwise,
	 * and a dialog answer can switch EXEC to SYNC.
	 */
	public static final int SYNC = 0, EXEC = 1;
	
	public static final String SCRIPT_INTERPRETER = "python",
	SCRIPT_NAME = "PLMR", SCRIPT_EXT = ".py",
	NATIVE_RSH = "ssh", NATIVE_SYNC = "rsync";
	
	/**
	 * MAX_DESER_TRIES caps how many read-and-deserialize attempts TreeRunner makes while waiting
	 * for its result; the count restarts after each handled rsync request.
	 */
	public static final int MAX_DESER_TRIES = 75, RES_MSG_SIZE = 1024;
	
	public static final String HASHER_SCRIPT = SCRIPT_INTERPRETER + " " + "hasher" + SCRIPT_EXT;
	/**
	 * Arguments passed to the single script in 3-in-1 mode to select the init, aggregation and
	 * evaluation stages, in that order.
	 */
	public static final String[] S3in1_cmdlines = {"gen", "agg", "eval"};
	
	public int method;
	/**
	 * Volatile because stop() writes it from the caller's thread while runner threads and loop()
	 * poll it.
	 */
	public volatile boolean bRunning;
	public JProgressBar theProgress;
	public String RunName;
	public Thread theR;
	
	public Runners()
	{}
	
	/**
	 * type picks the runner: 0 script, 1 flat native, 2 to 4 tree with different BuildMessage tree
	 * types, and -1 none. A null name means sync, and the literal "Name" leaves RunName null so a
	 * timestamp is used later.
	 */
	public Runners(int type, JProgressBar jpb, String name)
	{
		theProgress = jpb;
		
		method = EXEC;
		if (name == null) method = SYNC;
		else if (!name.equals("Name")) RunName = name;
		
		Runnable r = null;
		
		if (method == SYNC && pwhn.cP.synced)
		{
			if (JOptionPane.NO_OPTION == (JOptionPane.showConfirmDialog(null, "You are about to sync, yet the current project seems in sync with this set of IPs, are you sure?", "Sync?", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE)))
			{
				// Returning here leaves theR null, so a later start() does nothing.
				stop();
				return;
			}
			
		}
		else if (type < 2 && method == EXEC && !pwhn.cP.synced)
		{
			// A flat run on an unsynced project: yes turns it into a native sync (type 1), no runs
			// anyway, cancel aborts.
			int o = (JOptionPane.showConfirmDialog(null, "You are about to execute a flat run, yet the current project seems out of sync with this set of IPs!\nSync now using native sync?", "Sync?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE));
			
			if (o == JOptionPane.CANCEL_OPTION)
			{
				stop();
				return;
			}
			else if (o == JOptionPane.YES_OPTION)
			{
				/*execute final syncing*/
				type = 1;
				method = SYNC;
			}
			
		}
		else if (type > 1 && method == EXEC && !pwhn.cP.synced && pwhn.cP.Init_FileIsDir)
		{
			// A tree run whose project is a directory and unsynced; the message says tree runs
			// carry only single files, so yes switches to native sync.
			int o = (JOptionPane.showConfirmDialog(null, "You are about to execute an unsynced tree run with a directory, however tree runs are only capable of transporting single files!\nSync now?", "Sync?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE));
			
			if (o == JOptionPane.CANCEL_OPTION)
			{
				stop();
				return;
			}
			else if (o == JOptionPane.YES_OPTION)
			{
				/*execute final syncing*/
				type = 1;
				method = SYNC;
			}
			
		}
		else if (type > 1 && method == SYNC && !pwhn.cP.Init_FileIsDir)
		{
			// A sync request with a tree type on a single file keeps the tree runner, which
			// transfers the file itself and so performs the run; no aborts.
			int o = (JOptionPane.showConfirmDialog(null, "You are about to sync single files using a tree method, since tree methods autosync single files this will execute the run \nAre you sure?", "Sure?", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE));
			
			if (o == JOptionPane.NO_OPTION)
			{
				stop();
				return;
			}
		}
		else if (type > 1 && method == SYNC && pwhn.cP.Init_FileIsDir)
		{
			// A directory sync requested through a tree type; yes redirects it to native sync.
			int o = (JOptionPane.showConfirmDialog(null, "You are about to sync a directory using a tree method, which can only autosync single files!\nSync now using native sync?", "Sync?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE));
			
			if (o == JOptionPane.CANCEL_OPTION)
			{
				stop();
				return;
			}
			else if (o == JOptionPane.YES_OPTION)
			{
				/*execute final syncing*/
				type = 1;
				method = SYNC;
			}
			
		}
		
		// Type -1 or any value without a case leaves r null, so the thread built below has nothing
		// to run.
		switch( type )
		{
			case -1:
				break;
			
			case 0:
				r = new ScriptRunner();
				break;
			
			case 1:
				r = new FlatNativeRunner();
				break;
			
			case 2:
				r = new TreeRunner();
				break;
			
			case 3:
				r = new TreeRunner();
				((TreeRunner) r).type = BuildMessage.FP_KBT;
				break;
			
			case 4:
				r = new TreeRunner();
				((TreeRunner) r).type = BuildMessage.CO_KBT;
				break;
			
		}
		
		theR = new Thread(r);
		
	}
	
	/**
	 * Also called from the constructor before theR exists; then only the buttons and progress bar
	 * are reset.
	 */
	public void stop()
	{
		if (theR != null)
		{
			bRunning = false;
			theR.interrupt();
		}
		
		MainWindow.jb1a.setText("Run!");
		MainWindow.jb1b.setText("Sync");
		theProgress.setIndeterminate(false);
		theProgress.setValue(0);
	}
	
	public void start()
	{
		if (theR != null)
		{
			bRunning = true;
			theR.start();
		}
	}
	
	/**
	 * Accepts only names starting with java., utep.plmr. or rice. Array descriptors have their
	 * leading '[' marks and any L...; wrapper removed first, and primitive arrays pass at once.
	 * Example: "[Lutep.plmr.server.messages.ResultMessage;" becomes
	 * "utep.plmr.server.messages.ResultMessage" and is accepted; "[I" is accepted as a primitive
	 * array.
	 */
	private static boolean isMessageClass(String name)
	{
		String n = name;
		boolean array = false;
		
		while (n.startsWith("["))
		{
			n = n.substring(1);
			array = true;
		}
		
		if (array)
		{
			if (n.length() == 1)
				return true;
			
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		
		return n.startsWith("java.") || n.startsWith("utep.plmr.") || n.startsWith("rice.");
	}
	
	/**
	 * Builds one command line for the PLMR script and records its whole stdout as the run result.
	 * The flags are -l for sync, -s for exec, -t for the thread count, -a for the IP file, plus
	 * the file options.
	 */
	private class ScriptRunner implements Runnable
	{
		public void run()
		{
			try
			{
				theProgress.setIndeterminate(true);
				String cmd = "";
				cmd += SCRIPT_INTERPRETER + " ";
				cmd += SCRIPT_NAME + SCRIPT_EXT;
				
				cmd += " -q";
				
				if (method == SYNC)
					cmd += " -l";
				else if (method == EXEC)
					cmd += " -s";
				
				cmd += " -t ";
				
				cmd += pwhn.cP.IP_Threads;
				
				if (pwhn.cP.IP_Username != null)
					cmd += " -u " + pwhn.cP.IP_Username;
				
				// Without an IP file the script cannot be run, so the run stops before any process
				// starts.
				if (pwhn.cP.IP_File == null)
				{
					JOptionPane.showMessageDialog(null, "Error, no IP file specified");
					pwhn.stop();
					return;
				}
				
				cmd += " -a " + pwhn.cP.IP_File;
				
				if (pwhn.cP.Init_FileIsDir)
				{
					cmd += " -D " + pwhn.cP.Init_File;
					
					if (pwhn.cP.Init_FileInDir != null)
						cmd += " -i " + pwhn.cP.Init_FileInDir;
					
					if (pwhn.cP.Upd_FileInDir != null)
						cmd += " -g " + pwhn.cP.Upd_FileInDir;
					
					if (pwhn.cP.Eval_FileInDir != null)
						cmd += " -e " + pwhn.cP.Eval_FileInDir;
					
				}
				else
					cmd += " -i " + pwhn.cP.Init_File;
				
				System.out.println("Execing: " + cmd);
				// sleep(0) throws InterruptedException if stop() has already interrupted this
				// thread, so the process is never launched.
				Thread.sleep(0);
				long start = System.currentTimeMillis();
				Process p = Runtime.getRuntime().exec(cmd);
				// Output is read to the end before waitFor, so the child cannot stall on a full
				// pipe.
				byte[] line = CmdExecer.readAll(p.getInputStream());
				int exitval = p.waitFor();
				long stop = (System.currentTimeMillis() - start);
				
				// On exit code 0 an exec stores the output as a new run, while a sync only marks
				// the project synced.
				if (exitval == 0)
				{
					
					if (RunName == null)
						RunName = DateFormat.getDateTimeInstance().format(new Date()).replace(',', ';');
					
					if (method == EXEC)
						pwhn.cP.Res_Content.addRun(RunName, line, stop, 0, 1, 1);
					else pwhn.cP.synced = true;
					
				}
				else JOptionPane.showMessageDialog(null, "Something went wrong, script exited with code " + exitval);
				
			}
			catch (Exception e)
			{
				// When bRunning is false the exception came from stop(), so only a short note is
				// printed.
				if (bRunning)
					e.printStackTrace();
				else System.out.println("Stopping...");
			}
			
			pwhn.stop();
		}
		
	}
	
	/**
	 * Runs each command on every host over ssh, or rsyncs to every host, with at most nt commands
	 * running at once. Exec outputs can then be combined by an aggregation command and passed
	 * through an evaluation command locally.
	 */
	public class FlatNativeRunner implements Runnable
	{
		String user = "";
		boolean bShortcut = false;
		/**
		 * The thread limit is captured when the runner is built, not when it runs.
		 */
		int nt = pwhn.cP.IP_Threads;
		Hashtable mappings = new Hashtable();
		PathInfo pi = new PathInfo();
		
		public String[] IPs;
		public String e_cmdl = "",
			f_cmdl = "",
			g_cmdl = "";
		public String prefix_cmdline = "";
		
		public FlatNativeRunner()
		{
			
		}
		
		/**
		 * Lines starting with '#' in the IP content are dropped. bRunning is set here so that
		 * loop() enters its polling loop.
		 */
		public void setup()
		{
			if (RunName == null)
				RunName = DateFormat.getDateTimeInstance().format(new Date()).replace(',', ';');
			
			if (pwhn.cP.IP_Username != null && !"".equals(pwhn.cP.IP_Username))
				user = pwhn.cP.IP_Username + "@";
			
			IPs = pwhn.cP.IP_ScriptContent.split("\n");
			List ips = new ArrayList(IPs.length);
			
			for (int i = 0; i < IPs.length; i++)
			{
				if (!IPs[i].startsWith("#"))
				{
					ips.add(IPs[i]);
				}
				
			}
			
			IPs = (String[]) ips.toArray(new String[0]);
			bRunning = true;
			
		}
		
		public void run()
		{
			theProgress.setValue(0);
			String e = null, f = null, g = null;
			int runIdx = -1;
			setup();
			long start = System.currentTimeMillis();
			
			try
			{
				if (method == SYNC)
				{
					String file;
					
					if (pwhn.cP.Init_FileIsDir)
					{
						file = pwhn.cP.Init_File;
						
						// The trailing slash is removed so rsync copies the directory itself
						// instead of only its contents.
						if (file.endsWith("/"))
							file = file.substring(0, file.length()-1);
						
					}
					else file = pwhn.cP.Init_File;
					
					if (theProgress != null)
						theProgress.setMaximum(IPs.length);
					
					sync(file);
				}
				else
				{
					
					// With no init file there is nothing to execute remotely.
					if ("".equals(pwhn.cP.Init_File))
					{
						pwhn.stop();
						return;
					}
					
					// Only the name is used because sync places files under ~/PLMR/ on every host.
					e = new File(pwhn.cP.Init_File).getName();
					
					if (pwhn.cP.Init_FileIsDir)
					{
						e += "/" + pwhn.cP.Init_FileInDir;
					}
					
					// In 3-in-1 mode one local script does aggregation and evaluation too, and the
					// stage is chosen by the appended argument.
					if (pwhn.cP.Init_File3in1)
					{
						f = pwhn.cP.Init_File;
						
						if (pwhn.cP.Init_FileIsDir)
							f += "/" + pwhn.cP.Init_FileInDir;
						
						g = f;
						e_cmdl = S3in1_cmdlines[0];
						f_cmdl = S3in1_cmdlines[1];
						g_cmdl = S3in1_cmdlines[2];
						
					}
					else
					{
						// f and g stay null unless configured; for directories the in-directory
						// file name must also be set.
						if (pwhn.cP.Init_FileIsDir)
						{
							
							if (pwhn.cP.Upd_FileInDir != null && !"".equals(pwhn.cP.Upd_FileInDir))
								f = pwhn.cP.Upd_File + "/" + pwhn.cP.Upd_FileInDir;
							
						}
						else if (!"".equals(pwhn.cP.Upd_File)) f = pwhn.cP.Upd_File;
						
						if (pwhn.cP.Init_FileIsDir)
						{
							
							if (pwhn.cP.Eval_FileInDir != null && !"".equals(pwhn.cP.Eval_FileInDir))
								g = pwhn.cP.Eval_File + "/" + pwhn.cP.Eval_FileInDir;
							
						}
						else if (!"".equals(pwhn.cP.Eval_File)) g = pwhn.cP.Eval_File;
						
					}
					
					// The run is registered before execution so loop() can update it as each host
					// finishes.
					runIdx = pwhn.cP.Res_Content.addRun(RunName, (String) null, 0l, 1, IPs.length, 0);
					List outs;
					
					// With no aggregation or evaluation, loop() stores each host's output directly
					// (bShortcut), and only one pass is counted in the progress bar; otherwise the
					// maximum is doubled for the aggregation steps.
					if (f == null && g == null)
					{
						bShortcut = true;
						
						if (theProgress != null)
							theProgress.setMaximum(IPs.length);
						
						exec(e, runIdx, start);
					}
					else
					{
						
						if (theProgress != null)
							theProgress.setMaximum(IPs.length * 2);
						
						outs = exec(e, runIdx, start);
						
						byte[] finalin, finalout;
						
						// Without aggregation the outputs are framed as length, newline, bytes,
						// newline. Example: "ab" and "xyz" give "2\nab\n3\nxyz\n".
						if (f == null)
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							for (int i = 0; i < outs.size(); i++)
							{
								byte[] t = (byte[]) outs.get(i);
								baos.write(("" + t.length).getBytes());
								baos.write('\n');
								baos.write(t);
								baos.write('\n');
							}
							
							finalin = baos.toByteArray();
						}
						else finalin = upd(outs, f);
						
						if (g != null)
						{
							finalout = eval(finalin, g);
						}
						else finalout = finalin;
						
						pwhn.cP.Res_Content.updateRun(runIdx, finalout, 0l, 0, 0l, 0l);
						
					}
					
				}
				
			}
			catch (Exception ex)
			{
				if (bRunning)
					ex.printStackTrace();
				else System.out.println("Stopping...");
			}
			
			// The elapsed time is written even after a failure, as long as the run was registered.
			long stop = (System.currentTimeMillis() - start);
			
			try
			{
				if (runIdx > -1)
				{
					pwhn.cP.Res_Content.updateRun(runIdx, null, stop, 0, 0l, 0l);
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			pwhn.stop();
			
		}
		
		/**
		 * Builds one ssh command per host, for example "ssh user@host1 PLMR/init.py gen" with
		 * e_cmdl "gen", then runs them through loop().
		 */
		public List exec(String file, int rIdx, long start) throws Exception
		{
			List cmds = new ArrayList(IPs.length);
			
			if (e_cmdl.length() > 0)
				e_cmdl = " " + e_cmdl;
			
			for (int i = 0; i < IPs.length; i++)
			{
				String p = NATIVE_RSH + " " + user + IPs[i] + " " + prefix_cmdline +
					SCRIPT_NAME + "/" + file + e_cmdl;
				cmds.add(p);
			}
			
			return loop(cmds, rIdx, start);
		}
		
		/**
		 * One "rsync -arz file user@host:~/PLMR/" per host. An index of -1 keeps loop() from
		 * touching any run, and synced is set only after every command has been reaped.
		 */
		public void sync(String file) throws Exception
		{
			List cmds = new ArrayList(IPs.length);
			
			for (int i = 0; i < IPs.length; i++)
			{
				String p = NATIVE_SYNC + " -arz " + file + " " + user +
					IPs[i] + ":~/" + SCRIPT_NAME + "/";
				cmds.add(p);
			}
			
			loop(cmds, -1, 0l);
			pwhn.cP.synced = true;
		}
		
		/**
		 * Folds the host outputs pairwise. The first output of at least 3 bytes starts the
		 * accumulator. Each later output of at least 3 bytes is framed after it and piped to the
		 * aggregation command, whose stdout becomes the new accumulator. Example: outputs A (5
		 * bytes), B (1), C (4) skip B, send "5\nA\n4\nC\n", and return that command's stdout.
		 */
		private byte[] upd(List l, String f) throws Exception
		{
			byte[] out = (byte[]) l.remove(0);
			while (l.size() > 0 && out.length < 3)
				out = (byte[]) l.remove(0);
			
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			
			if (f_cmdl.length() > 0)
				f_cmdl = " " + f_cmdl;
			
			while (l.size() > 0)
			{
				in.reset();
				byte[] ls = (byte[]) l.remove(0);
				in.write(("" + out.length).getBytes());
				in.write('\n');
				in.write(out);
				in.write('\n');
				
				// Short outputs are skipped; in.reset() at the top of the loop discards the
				// partial frame.
				if (ls.length < 3)
					continue;
				
				in.write(("" + ls.length).getBytes());
				in.write('\n');
				in.write(ls);
				in.write('\n');
				
				CmdExecer ce = new CmdExecer(f + f_cmdl, in.toByteArray(), this);
				ce.start();
				
				try
				{
					// If waiting is interrupted, the command is stopped and the error propagates,
					// ending the whole run.
					ce.join();
				}
				catch (Exception ex)
				{
					bRunning = false;
					ce.stop();
					throw ex;
				}
				
				if (theProgress != null)
					theProgress.setValue(theProgress.getValue() + 1);
				
				out = ce.stdout;
			}
			
			return out;
		}
		
		/**
		 * Pipes the given input to one command and returns its stdout; the progress bar is set
		 * straight to 100.
		 */
		public byte[] eval(byte[] in, String f) throws Exception
		{
			
			if (g_cmdl.length() > 0)
				g_cmdl = " " + g_cmdl;
			
			CmdExecer ce = new CmdExecer(f + g_cmdl, in, this);
			ce.start();
			
			try
			{
				ce.join();
			}
			catch (Exception ex)
			{
				bRunning = false;
				ce.stop();
				throw ex;
			}
			
			if (theProgress != null)
				theProgress.setValue(100);
			
			return ce.stdout;
		}
		
		/**
		 * Keeps up to nt commands alive, checking every 100 ms. Outputs are collected in
		 * completion order, not host order. When idx is set, each finished command updates the run
		 * with its time and size, and its stdout too in shortcut mode. The result holds only what
		 * finished before bRunning turned false.
		 */
		private List loop(List cmds, int idx, long s) throws Exception
		{
			List tList = new ArrayList();
			List oList = new ArrayList();
			
			try
			{
				
			while (bRunning)
			{
				
				for (Iterator it = tList.iterator(); it.hasNext();)
				{
					CmdExecer ce = ((CmdExecer) it.next());
					
					if (!ce.isAlive())
					{
				
						if (idx > -1)
						{
							long now = (System.currentTimeMillis() - s);
							pwhn.cP.Res_Content.updateRun(idx, bShortcut ? ce.stdout : null, now, 
								1, ce.stdout.length, ce.runTime);
						}
						
						if (ce.stdout != null)
							oList.add(ce.stdout);
						
						it.remove();
						
						if (theProgress != null)
							theProgress.setValue(theProgress.getValue() + 1);
						
					}
					
				}
				
				// Checked after reaping, so outputs of the last commands are already collected.
				if (cmds.size() == 0 && tList.size() == 0)
					return oList;
				
				while (cmds.size() > 0 && tList.size() < nt)
				{
					String p = (String) cmds.remove(0);
					CmdExecer ce = new CmdExecer(p, null, this);
					ce.start();
					tList.add(ce);
				}
				
				// a command may end before we wait: look again after a while
				synchronized (this)
				{
					wait(100);
				}
				
			}

			
			}
			catch (Exception ex)
			{
				if (bRunning)
					ex.printStackTrace();
				else System.out.println("Stopping...");
				
				// Commands still running are stopped, and bRunning is cleared so the rest of this
				// run ends.
				for (int i = 0; i < tList.size(); i++)
					((Thread) tList.get(i)).stop();
				
				bRunning = false;
				throw ex;
			}
			
			return oList;
		}
		
	}
	
	/**
	 * Sends the job as one BuildMessage to the server on the first listed host, then reads
	 * replies. It serves rsync requests until a ResultMessage arrives, evaluates that result
	 * locally if needed and records the run.
	 */
	private class TreeRunner implements Runnable
	{
		public int type = BuildMessage.FP_FTT;
		public String e_cmdl = "",
			f_cmdl = "",
			g_cmdl = "";
		
		public void run()
		{
			if (theProgress != null)
				theProgress.setIndeterminate(true);
			
			String[] IPs = pwhn.cP.IP_ScriptContent.split("\n");
			List ips = new ArrayList(IPs.length);
			
			for (int i = 0; i < IPs.length; i++)
			{
				if (!IPs[i].startsWith("#"))
				{
					ips.add(IPs[i]);
				}
				
			}
			
			IPs = (String[]) ips.toArray(new String[0]);
			
			long start = System.currentTimeMillis();
			
			BuildMessage bm = new BuildMessage();
			bm.tree_type = type;
			bm.IPList = IPs;
			bm.bCollPathInfo = pwhn.cP.IP_bCollPI;
			
			String e = null, f = null, g = null;
			
			if ("".equals(pwhn.cP.Init_File))
			{
				pwhn.stop();
				return;
			}
			
			e = new File(pwhn.cP.Init_File).getName();
			
			if (pwhn.cP.Init_FileIsDir)
			{
				// For directory projects the server is given the remote base directory to sync
				// from.
				bm.RSyncBaseDir = SCRIPT_NAME + '/' + e;
				e += "/" + pwhn.cP.Init_FileInDir;
			}
			
			if (pwhn.cP.Init_File3in1)
				bm.bFile3in1 = true;
			else
			{
				if (pwhn.cP.Init_FileIsDir)
				{
					
					if (pwhn.cP.Upd_FileInDir != null && !"".equals(pwhn.cP.Upd_FileInDir))
					{
						// The aggregation path is name-only because it runs remotely under PLMR/,
						// while the evaluation path below keeps the local path because evaluation
						// runs here.
						f =	new File(pwhn.cP.Upd_File).getName() + "/" + pwhn.cP.Upd_FileInDir;
					}
					
				}
				else if (!"".equals(pwhn.cP.Upd_File)) f = new File(pwhn.cP.Upd_File).getName();
				
				if (pwhn.cP.Init_FileIsDir)
				{
					
					if (pwhn.cP.Eval_FileInDir != null && !"".equals(pwhn.cP.Eval_FileInDir))
					{
						g = pwhn.cP.Eval_File + "/" + pwhn.cP.Eval_FileInDir;
					}
					
					System.out.println("eval file dir=" + g);
				}
				else if (!"".equals(pwhn.cP.Eval_File))
				{
					g = pwhn.cP.Eval_File;
					System.out.println("eval file=" + g);
				}
			}
			
			if (e != null)
				bm.Init_cmd = SCRIPT_NAME + "/" + e;
			
			if (f != null && !pwhn.cP.Init_File3in1)
				bm.Agg_cmd = SCRIPT_NAME + "/" + f;
			
			bm.Init_content = pwhn.cP.Init_ScriptContent;
			
			if (!pwhn.cP.Init_File3in1)
				bm.Agg_content = pwhn.cP.Upd_ScriptContent;
			
			Socket server = null;
			
			try
			{
				System.out.println("Connecting to " + IPs[0] + ":" + plmr_server_main.PLMR_PORT + " on socket " + server);
				server = new Socket(IPs[0], plmr_server_main.PLMR_PORT);
				ObjectOutputStream oos = new ObjectOutputStream(server.getOutputStream());
				
				while (!server.isConnected())
					System.out.println("waiting for connection..");
				
				if (!server.isOutputShutdown())
				{
					System.out.println(oos + " writing " + bm);
					oos.writeObject(bm);
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				pwhn.stop();
				return;
			}
			
			ResultMessage rm = null;
			Return_Handler: {
				Object o = null;
				
				int tries = 0, tot_read = 0;
				// bb2 holds all bytes read so far. Each read copies them plus the new bytes into a
				// fresh buffer, and deserialization is retried on that whole prefix. Example: 300
				// bytes fail, then 200 more arrive and all 500 are tried.
				ByteBuffer bb = null, bb2 = ByteBuffer.allocateDirect(0);
				
				try
				{
					InputStream is = server.getInputStream();
					
					// No attempt is made until at least 256 bytes are waiting.
					while (is.available() < 256)
						Thread.sleep(100);
					
					System.out.println(server + " channel has data available, reading...");
					
					while (tries < MAX_DESER_TRIES && rm == null)
					{
						int slept = 0;
						// Waits up to 1000 naps of 10 ms, about 10 seconds, for more data; each
						// pass counts as a try even if nothing new arrived.
						while (is.available() < 1 && slept < 1000)
						{
							slept++;
							Thread.sleep(10);
						}
						
						System.out.println("slept4:" + slept);
						tries++;
						
						byte[] tempbuf = new byte[is.available()];
						
						int read = is.read(tempbuf);
						
						if (read == -1)
							throw new IOException("Error on read - the channel has been closed.");
						
						tot_read += read;
						byte[] b = new byte[tot_read];
						bb = ByteBuffer.allocateDirect(tot_read);
						bb2.rewind();
						bb.put(bb2);
						bb.put(tempbuf);
						
						bb.rewind();
						bb.get(b);
						ByteArrayInputStream bais = new ByteArrayInputStream(b);
						o = null;
						
						try
						{
							ObjectInputStream ois = new ObjectInputStream(bais)
							{
								protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
								{
									// Only classes passing isMessageClass may be instantiated from
									// the stream.
									if (!isMessageClass(desc.getName()))
										throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
									
									return super.resolveClass(desc);
								}
							};
							o = ois.readObject();
						}
						catch (Exception ice)
						{
							// A failure is taken to mean the message is still incomplete, so the
							// buffer is kept for the next try.
							ice.printStackTrace();
							System.out.println("deser. failed reading " + tot_read + " bytes on " + tries + "th try, continuing..");
							bb2 = bb;
							continue;
						}
						
						if (o instanceof ResultMessage)
						{
							rm = (ResultMessage) o;
							System.out.println(this + " read " + rm.toFullString());
						}
						else if (o instanceof RSyncReqMessage)
						{
							System.out.println(this + " read " + ((RSyncReqMessage) o).toFullString());
							// After serving the request, the accumulated bytes and the try count
							// are cleared, because the next reply starts a new object stream.
							processRsyncMsg((RSyncReqMessage) o, server);
							tot_read = 0;
							tries = 0;
							bb = null;
							bb2 = ByteBuffer.allocateDirect(0);
						}
						
					}
					
					server.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					
					try
					{
						server.close();
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
					}
					
				}
				
			}
			
			if (rm != null)
			{
				// The tree run moved the files itself, so the project now counts as synced.
				pwhn.cP.synced = true;
				
				if (RunName == null)
					RunName = DateFormat.getDateTimeInstance().format(new Date()).replace(',', ';');
				
				byte[] res = null;
				
				if (!pwhn.cP.Init_File3in1)
				{
				
				if (g != null)
				{
					
					try
					{
						// A fresh FlatNativeRunner is used only for its eval; its g_cmdl is empty,
						// so g runs without arguments.
						res = (new FlatNativeRunner()).eval(rm.result, g);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						pwhn.stop();
						return;
					}
					
				}
				else res = rm.result;
				
				}
				else
				{
					// In 3-in-1 mode, evaluation runs the local init script with the "eval"
					// argument.
					String cmd_l = " " + S3in1_cmdlines[2];
					
					try
					{
						String lf = pwhn.cP.Init_File + (pwhn.cP.Init_FileIsDir ? "/" + pwhn.cP.Init_FileInDir : "");
						res = (new FlatNativeRunner()).eval(rm.result, lf + cmd_l);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						pwhn.stop();
						return;
					}
					
				}
				
				// Records the tree type, host count, node count from the path info (0 when absent)
				// and the raw result size.
				pwhn.cP.Res_Content.addRun(RunName, res, (System.currentTimeMillis() - start),
					type, IPs.length, rm.path == null ? 0 : rm.path.numNodes, rm.path, 
					rm.result.length);
				
			}
			
			pwhn.stop();
			
		}
		
		/**
		 * Picks the local file to send. Directory projects always send Init_File. Otherwise the
		 * requested name, stripped of "PLMR/", must match the init or update file's name, and any
		 * other name returns with no rsync and no reply. The command is an argument array with
		 * "--", so the path is not parsed as an option, and the reply is written on the same
		 * socket.
		 */
		private void processRsyncMsg(RSyncReqMessage rsm, Socket s) throws IOException
		{
			String f;
			
			if (pwhn.cP.Init_FileIsDir)
			{
				f = pwhn.cP.Init_File;
			}
			else
			{
				f = rsm.ReqedFile;
				
				if (f.startsWith("PLMR/"))
					f = f.substring(5);
				
				if (f.equals((new File(pwhn.cP.Init_File)).getName()))
					f = pwhn.cP.Init_File;
				else if (f.equals((new File(pwhn.cP.Upd_File)).getName()))
					f = pwhn.cP.Upd_File;
				else
					return; // only the project's own files are sent
				
			}
			
			String[] cmd = {"rsync", "-arz", "--", f, rsm.username + "@" + rsm.ReqIP + ":~/" + SCRIPT_NAME + "/"};
			System.out.println("Rsync req, execing: " + String.join(" ", cmd));
			CmdExecer ce = new CmdExecer(cmd, null, null);
			ce.execute();
			
			RSyncSentMessage rssm = new RSyncSentMessage(null, rsm.from, rsm.query_ID, rsm.ReqedFile);
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			oos.writeObject(rssm);
			System.out.println("sent " + rssm.toFullString());
			
		}
		
	}
	
}
