/*
 * Runs flat jobs end to end over three loopback servers. Each test sets Gen, Agg and Eval by file,
 * directory or typed text, presses Sync and then Run!, and expects Eval's (total,300) from three
 * Gen outputs of 100. Other tests stop a long Gen in the middle of a run and drive the PLMR-Server
 * menu to sync, start and stop the server. Synced files are checked under REMOTE_HOME.
 */
package utep.plmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static utep.plmr.ClientFixture.*;

import java.io.File;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Flat runs, Sync, stop and the PLMR-Server menu. */
public class FlatRunTest {
	/**
	 * Three addresses, so three Gen outputs of 100 aggregate to 300.
	 */
	static final String IPS = "127.0.0.1\n127.0.0.2\n127.0.0.3";

	@BeforeClass
	public static void client() throws Exception {
		start();
	}

	/**
	 * method is the index chosen in jcc; the tests pass 1 for the native flat runs and 0 for the
	 * run through PLMR.py.
	 */
	static void setup(final int method, final File gen) throws Exception {
		edt(new Runnable() {
			public void run() {
				MainWindow.jta1.setText(IPS);
				MainWindow.jcc.setSelectedIndex(method);
				MainWindow.jcb2.setSelected(false);
				MainWindow.jt2.setText(gen.getPath());
				MainWindow.jb2.doClick();
				// For a directory the three lists pick its gen, agg and eval files; a single file
				// sets only Gen.
				if (gen.isDirectory()) {
					MainWindow.jlist2.setSelectedValue("gen", true);
					MainWindow.jlist3.setSelectedValue("agg", true);
					MainWindow.jlist4.setSelectedValue("eval", true);
				}
			}
		});
	}

	/**
	 * Clicks the button with this label on the bottom panel, then waits for the run to end and
	 * fails after ms.
	 */
	static void button(String text, long ms) throws Exception {
		click(MainWindow.jp1b, text);
		awaitRunEnd(ms);
	}

	static RunCollection.RunInfo lastRun() {
		RunCollection.RunInfo[] runs = pwhn.cP.Res_Content.getRuns();
		// The newest run is the last one in the collection.
		return runs[runs.length - 1];
	}

	static File job(String name) throws Exception {
		File dir = new File(ROOT, "target/" + name);
		script(dir, "gen", GEN);
		script(dir, "agg", AGG);
		script(dir, "eval", EVAL);
		return dir;
	}

	@Test
	public void nativeRunWithFiles() throws Exception {
		File dir = job("flat-files");
		setup(1, new File(dir, "gen"));
		edt(new Runnable() {
			public void run() {
				MainWindow.jt3.setText(new File(ROOT, "target/flat-files/agg").getPath());
				MainWindow.jb3.doClick();
				MainWindow.jt4.setText(new File(ROOT, "target/flat-files/eval").getPath());
				MainWindow.jb4.doClick();
			}
		});
		// Sync puts an executable Gen under the remote home, which is checked before running.
		button("Sync", 30000);
		assertTrue(new File(REMOTE_HOME, "PLMR/gen").canExecute());
		button("Run!", 30000);
		assertEquals("(total,300)\n", lastRun().Data);
		// Column 4 of the newest run's row must read 3/3 with three servers.
		assertEquals("3/3", pwhn.cP.Res_Content.atm.getValueAt(pwhn.cP.Res_Content.getRuns().length - 1, 4));
	}

	@Test
	public void nativeRunWithDirectory() throws Exception {
		setup(1, job("flat-dir"));
		button("Sync", 30000);
		assertTrue(new File(REMOTE_HOME, "PLMR/flat-dir/gen").exists());
		button("Run!", 30000);
		assertEquals("(total,300)\n", lastRun().Data);
	}

	@Test
	public void nativeRunWithTypedScripts() throws Exception {
		edt(new Runnable() {
			public void run() {
				pwhn.cP = new Project();
				MainWindow.updateWndFields();
				MainWindow.jta1.setText(IPS);
				MainWindow.jcc.setSelectedIndex(1);
				MainWindow.jta2.setText(GEN);
				MainWindow.jta3.setText(AGG);
				MainWindow.jta4.setText(EVAL);
			}
		});
		button("Sync", 30000);
		// Typed Agg text is saved to a generated file whose name starts with Agg-.
		assertTrue(pwhn.cP.Upd_FileInDir.startsWith("Agg-"));
		button("Run!", 30000);
		assertEquals("(total,300)\n", lastRun().Data);

		// typed Agg and Eval beside a Gen file: they are saved to files of their own, Gen stays
		final File gen = new File(job("flat-typed"), "gen");
		edt(new Runnable() {
			public void run() {
				pwhn.cP = new Project();
				MainWindow.updateWndFields();
				MainWindow.jsl1.setValue(3);
				MainWindow.jta1.setText(IPS);
				MainWindow.jcc.setSelectedIndex(1);
				MainWindow.jt2.setText(gen.getPath());
				MainWindow.jb2.doClick();
				MainWindow.jta3.setText(AGG);
				MainWindow.jta4.setText(EVAL);
			}
		});
		button("Sync", 30000);
		assertEquals(gen.getPath(), pwhn.cP.Init_File);
		button("Run!", 30000);
		assertEquals("(total,300)\n", lastRun().Data);
	}


	@Test
	public void scriptRunSyncsAndRunsThroughPLMRpy() throws Exception {
		setup(0, job("flat-script"));
		// the IP list loaded from a URL, which PLMR.py then reads itself
		HttpServer http = serve(IPS);
		try {
			ClientTest.loadIPs(url(http));
			button("Sync", 30000);
			assertTrue(new File(REMOTE_HOME, "PLMR/flat-script/gen").exists());
			button("Run!", 30000);
		} finally {
			http.stop(0);
			// the other runs type their list, which is saved to the list's file, not to a URL
			pwhn.cP.IP_File = "";
		}
		assertEquals("(total,300)\n", lastRun().Data);
	}

	@Test
	public void stopEndsARun() throws Exception {
		File dir = new File(ROOT, "target/flat-stop");
		// Gen sleeps 20 s, so the run can end within the 10 s checked below only if stop works.
		setup(1, script(dir, "gen", "#!/bin/sh\nsleep 20\necho 100\n"));
		button("Sync", 30000);
		long t = System.currentTimeMillis();
		click(MainWindow.jp1b, "Run!");
		// One second after Run! the button reads stop, so the same button is clicked by its new
		// label.
		Thread.sleep(1000);
		assertEquals("stop", MainWindow.jb1a.getText());
		click(MainWindow.jp1b, "stop");
		awaitRunEnd(10000);
		assertTrue(System.currentTimeMillis() - t < 10000);
		assertEquals("Run!", MainWindow.jb1a.getText());
	}

	@Test
	public void serverMenuSyncsStartsAndStopsTheServer() throws Exception {
		edt(new Runnable() {
			public void run() {
				MainWindow.jta1.setText(IPS);
			}
		});
		menu("PLMR-Server", "Sync server files");
		choose(new File(ROOT, "plmr-server"));
		File jar = new File(REMOTE_HOME, "PLMR/plmr-server/plmr.jar");
		// Polls up to 10 s for the synced jar before the server is started.
		for (int i = 0; i < 100 && !jar.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(1000);
		menu("PLMR-Server", "Start server");
		choose(new File(ROOT, "plmr-server/start.sh"));
		// The started server listens on 31780; the test waits for the port before the 6 s pause
		// and the stop.
		TreeRunTest.awaitPort(31780);
		Thread.sleep(6000);
		menu("PLMR-Server", "Stop server");
		choose(new File(ROOT, "plmr-server/stop.sh"));
		boolean down = false;
		// The server counts as down once a connect to its port fails, tried for up to 10 s.
		for (int i = 0; i < 100 && !down; i++) {
			Thread.sleep(100);
			try {
				new Socket("127.0.0.1", 31780).close();
			} catch (Exception e) {
				down = true;
			}
		}
		assertTrue("the server still answers", down);
	}
}
