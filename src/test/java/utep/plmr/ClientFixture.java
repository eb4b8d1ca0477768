/*
 * Launches the Swing client once per JVM and drives it from the test thread: the helpers find
 * windows and components by type and button text, click through the event thread, answer file
 * choosers and wait for runs to end. They also provide a loopback HTTP server and small Gen, Agg
 * and Eval scripts. Every wait polls with short sleeps and fails with AssertionError when its time
 * runs out.
 */
package utep.plmr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Starts the client once per test JVM, as pwhn.main does, and drives its dialogs. */
public class ClientFixture {
	public static final File ROOT = new File(System.getProperty("user.dir"));
	public static final File REMOTE_HOME = new File(ROOT, "remote-home");

	public static synchronized void start() throws Exception {
		// A set MainWindow.myFrame marks the client as started, so later test classes reuse the
		// same window.
		if (MainWindow.myFrame != null)
			return;
		// The client starts on a thread of its own so this loop can keep polling and dismiss the
		// warning dialog shown while it starts.
		new Thread() {
			public void run() {
				new pwhn();
			}
		}.start();
		// Each pass waits up to 100 ms for the warning, so the 20 s limit is checked about every
		// 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (MainWindow.myFrame == null || !MainWindow.myFrame.isShowing()) {
			// without an ssh-agent the client warns first
			Dialog d = dialog("No SSH Agent running", 100);
			if (d != null)
				close(d, "OK");
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the client window did not open");
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The visible dialog with this title, waiting up to ms for it; null when none shows. */
	public static Dialog dialog(String title, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The do-while checks at least once, so an ms of 0 still finds a dialog that is already
		// open.
		do {
			Window[] ws = Window.getWindows();
			for (int i = 0; i < ws.length; i++)
				if (ws[i] instanceof Dialog && ws[i].isShowing()
						&& (title == null || title.equals(((Dialog) ws[i]).getTitle())))
					return (Dialog) ws[i];
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Searches depth-first; with text null the first component of the type matches, otherwise it
	 * must be an AbstractButton whose label equals text.
	 */
	public static Component find(Container c, Class type, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]) && (text == null
					|| (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText()))))
				return cs[i];
			if (cs[i] instanceof Container) {
				Component f = find((Container) cs[i], type, text);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	public static void click(final Container c, final String button) throws Exception {
		final AbstractButton b = (AbstractButton) find(c, AbstractButton.class, button);
		if (b == null)
			throw new AssertionError("no button " + button);
		// Posted with invokeLater so that a button opening a modal dialog does not block the test
		// thread until that dialog closes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Clicks an item of a menu of the main window, as a user does. */
	public static void menu(String menu, String item) throws Exception {
		JMenuBar mb = MainWindow.myFrame.getJMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
			if (mb.getMenu(i).getText().equals(menu))
				for (int j = 0; j < mb.getMenu(i).getItemCount(); j++)
					if (mb.getMenu(i).getItem(j) != null && mb.getMenu(i).getItem(j).getText().equals(item)) {
						final JMenuItem mi = mb.getMenu(i).getItem(j);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								mi.doClick();
							}
						});
						return;
					}
		throw new AssertionError("no menu item " + item);
	}

	/** Clicks the button of the dialog and waits until the dialog is gone. */
	public static void close(Dialog d, String button) throws Exception {
		click(d, button);
		// Waits at most 100 × 50 ms = 5 s and returns quietly if the dialog still shows.
		for (int i = 0; i < 100 && d.isShowing(); i++)
			Thread.sleep(50);
	}

	/** Answers the next file chooser with f. */
	public static void choose(final File f) throws Exception {
		Dialog d = null;
		long end = System.currentTimeMillis() + 10000;
		// Any showing dialog is taken, and polling repeats until the one returned holds a
		// JFileChooser, for up to 10 s.
		while (d == null || find(d, JFileChooser.class, null) == null) {
			d = dialog(null, 100);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no file chooser");
		}
		final JFileChooser jfc = (JFileChooser) find(d, JFileChooser.class, null);
		// approveSelection closes the chooser as its approve button would; both calls run on the
		// event thread.
		edt(new Runnable() {
			public void run() {
				jfc.setSelectedFile(f);
				jfc.approveSelection();
			}
		});
	}

	/** Waits until the run started by Run! or Sync is over. */
	public static void awaitRunEnd(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The first sleep gives the click time to relabel a button to stop; the run is over once
		// neither jb1a nor jb1b reads stop.
		Thread.sleep(200);
		while (MainWindow.jb1a.getText().equals("stop") || MainWindow.jb1b.getText().equals("stop")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the run did not end");
			Thread.sleep(100);
		}
	}

	/** An http server on a free loopback port that answers every request with text. */
	public static HttpServer serve(final String text) throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] b = text.getBytes();
				ex.sendResponseHeaders(200, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		http.start();
		return http;
	}

	public static String url(HttpServer http) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/ips";
	}

	public static File script(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
		f.setExecutable(true);
		return f;
	}

	/**
	 * Each server's Gen prints 100, so three servers aggregate to 300.
	 */
	public static final String GEN = "#!/bin/sh\necho 100\n";
	/** sums the framed outputs it is given */
	public static final String AGG = "#!/usr/bin/env python3\nimport sys\nd = sys.stdin.buffer.read()\ns = 0\n"
			+ "while d.strip():\n    n, d = d.split(b'\\n', 1)\n    s += int(d[:int(n)])\n    d = d[int(n) + 1:]\nprint(s)\n";
	/**
	 * Eval reads the aggregated sum as one line and prints it as a (total,sum) pair, giving the
	 * (total,300) that the flat runs expect.
	 */
	public static final String EVAL = "#!/bin/sh\nread s\necho \"(total,$s)\"\n";
}
