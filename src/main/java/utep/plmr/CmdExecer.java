package utep.plmr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rice.Executable;

/**
 * A thread which execs commands locally. 
 */
public class CmdExecer extends Thread implements Executable {
  /**
   * The command to exec
   */
  public String cmd = "";

  /**
   * The command as an argument list, run as it is with no splitting; null when cmd is run
   */
  public String[] cmdarray;

  /**
   * string to be sent to stdin of executed command
   */
  public byte[] stdin = new byte[0];
  
  /** 
   * The stdout of the command.
   */
  public byte[] stdout = new byte[0]; 

  /**
   * Monitor notified once run() finishes, whether or not the command succeeded; it may be null.
   */
  public Object notifyThis; 

  /**
   * The latency for this measurement
   */ 
  public long runTime;

  /**
   * If true, we put debug statements on the order of what's being exec'd onto stdout
   */
  public boolean bEcho = true;
  
  /**
   * Constructor for generic command.
   *
   * @param c The command to run
   */
  public CmdExecer(String c, byte[] in, Object o) {
    cmd = c;
    stdin = in;
    notifyThis = o;
  }

  /**
   * Constructor for a command given as an argument list.
   */
  public CmdExecer(String[] c, byte[] in, Object o) {
    this(String.join(" ", c), in, o);
    cmdarray = c;
  }



  /**
   * This is coded so that this can be run without starting a new thread.
   *
   * @return The stdout of the cmd.
   */
  public Object execute() {
    // Runs in the calling thread; stdout stays as it was unless the command exits 0 with output.
    run();
    return stdout;
  }

  /**
   * This is the main method, which is the basis of the thread.
   */
  public void run() {
    try {
      // Raises InterruptedException here if the thread is already interrupted, so the command is
      // skipped.
      Thread.sleep(0);
      if (bEcho) System.out.println(this.getName() + ": execing: '" + cmd +"'");
      if (stdin != null) {
        if (bEcho) System.out.println(this.getName() + ": with stdin: '" + new String(stdin)+"'");
      }
      long s = System.currentTimeMillis();
      Process p = (cmdarray != null) ? Runtime.getRuntime().exec(cmdarray) : Runtime.getRuntime().exec(cmd);
      BufferedOutputStream out = new BufferedOutputStream(p.getOutputStream());
      if (stdin != null) {
        out.write(stdin);
      }
      // Closing stdin gives the command end of input, so it does not block waiting for more before
      // waitFor.
      out.close();                    
      // Output is read to its end before waiting for exit, so a command that prints more than the
      // pipe holds does not block.
      byte[] line = readAll(p.getInputStream());
      int exitval = p.waitFor();
      runTime = System.currentTimeMillis() - s;
      if (exitval == 0) {
        if (bEcho) System.out.println(this.getName() + " code(" + exitval + "): " + new String(line));
        if (line.length > 0) {
          stdout = line;
        }
        p.getErrorStream().close();
      } else {              
        BufferedInputStream err = new BufferedInputStream(p.getErrorStream());
        byte[] eline = new byte[err.available()];
        err.read(eline);
        err.close();                
        if (bEcho) {
          System.out.println(this.getName() + " code(" + exitval + "):" + new String(line));
          System.out.println(this.getName()+ "err:" + new String(eline));
        }
      }
    } catch (Exception e) { e.printStackTrace(); }
    if (notifyThis != null) {
      // notify() must run while holding the monitor; only one waiting thread is woken.
      synchronized(notifyThis) {
        notifyThis.notify();
      }
    }
  }

  /**
   * Reads a stream to its end and closes it.
   */
  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n = in.read(buf); n >= 0; n = in.read(buf))
      b.write(buf, 0, n);
    in.close();
    return b.toByteArray();
  }
}
