/*
 * Drives the client window through whole tree runs against server nodes started as separate JVMs
 * on loopback ports, with a local sites service the nodes are pointed at through plmr.sites.
 * startRing sets up the remote home, the sites table and service, and then the nodes, in that
 * order. Each test fills the window's fields on the event thread, presses Run!, waits for the run
 * to end and checks the newest entry in pwhn.cP.Res_Content. The tests share one ring and one
 * window, so run counts are taken before each run rather than assumed empty.
 */
package utep.plmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static utep.plmr.ClientFixture.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Tree runs against three server nodes on loopback ports. */
public class TreeRunTest {
	/**
	 * Only nodes 0 to 2 are kept for stopRing; node 3 is started and stopped inside startRing.
	 */
	static Process[] nodes = new Process[3];
	static HttpServer sitesService;

	@BeforeClass
	public static void startRing() throws Exception {
		start();
		// The table is written with one line, this host's name and a coordinate pair, before
		// SitesServer.start is given its path.
		File table = new File(REMOTE_HOME, "sites.txt");
		REMOTE_HOME.mkdirs();
		FileWriter w = new FileWriter(table);
		w.write(InetAddress.getLocalHost().getHostName() + " (-106.5,31.8)\n");
		w.close();
		// Port 31800 matches the plmr.sites URL each node gets in startNode.
		sitesService = sites.SitesServer.start(31800, table.getPath());
		// what "Sync server files" puts on the nodes: RSyncSentMessage runs PLMR/plmr-server/hasher.py
		new File(REMOTE_HOME, "PLMR/plmr-server").mkdirs();
		Files.copy(new File(ROOT, "plmr-server/hasher.py").toPath(),
				new File(REMOTE_HOME, "PLMR/plmr-server/hasher.py").toPath(), StandardCopyOption.REPLACE_EXISTING);
		nodes[0] = startNode(0);
		// a node that joins and then stops: the nodes after it still join the ring, without it
		Process stopped = startNode(3);
		// waitFor makes sure node 3 has exited before nodes 1 and 2 are started.
		stopped.destroy();
		stopped.waitFor();
		nodes[1] = startNode(1);
		nodes[2] = startNode(2);
	}

	/**
	 * Launches node i with REMOTE_HOME as its working directory and its output in node<i>.log, and
	 * returns once its last port argument accepts connections. Every node gets localhost and 31781
	 * as its middle arguments. For i = 2 the arguments are 31783, localhost, 31781, 31792, and
	 * 31792 is the port awaited; node 0 gets 31781 first and 31780 last.
	 */
	static Process startNode(int i) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("java", "-Dplmr.sites=http://127.0.0.1:31800/?hostname=",
				"-cp", new File(ROOT, "plmr-server/plmr.jar").getPath(), "utep.plmr.server.plmr_server_main",
				"" + (31781 + i), "localhost", "31781", "" + (i == 0 ? 31780 : 31790 + i));
		pb.directory(REMOTE_HOME).redirectErrorStream(true).redirectOutput(new File(REMOTE_HOME, "node" + i + ".log"));
		Process p = pb.start();
		awaitPort(i == 0 ? 31780 : 31790 + i);
		return p;
	}

	/**
	 * Tries a loopback connection every 100 ms, up to 300 times (about 30 s), and fails the test
	 * with an AssertionError if none succeeds.
	 */
	static void awaitPort(int port) throws Exception {
		for (int t = 0; t < 300; t++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no server on port " + port);
	}

	@AfterClass
	public static void stopRing() {
		// Entries stay null for nodes that were never started, for example when awaitPort failed
		// during setup.
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i] != null)
				nodes[i].destroy();
		if (sitesService != null)
			sitesService.stop(0);
	}

	/**
	 * Runs one tree run with the given jcc index and check box states against three loopback
	 * addresses, and returns the new run. Taking the count first lets the assertion require
	 * exactly one new run even when earlier tests left runs behind; awaitRunEnd allows 120000 ms.
	 */
	static RunCollection.RunInfo treeRun(final int method, final boolean pathInfo, final boolean in3) throws Exception {
		final int before = pwhn.cP.Res_Content.getRuns().length;
		edt(new Runnable() {
			public void run() {
				MainWindow.jta1.setText("127.0.0.1\n127.0.0.2\n127.0.0.3");
				MainWindow.jcc.setSelectedIndex(method);
				MainWindow.jcb.setSelected(pathInfo);
				MainWindow.jcb2.setSelected(in3);
			}
		});
		click(MainWindow.jp1b, "Run!");
		awaitRunEnd(120000);
		RunCollection.RunInfo[] runs = pwhn.cP.Res_Content.getRuns();
		assertEquals(before + 1, runs.length);
		return runs[runs.length - 1];
	}

	/**
	 * Inside one edt call, each path is set before its button is clicked, so gen, agg and eval are
	 * loaded in that order.
	 */
	static void load(final File gen, final File agg, final File eval) throws Exception {
		edt(new Runnable() {
			public void run() {
				MainWindow.jt2.setText(gen.getPath());
				MainWindow.jb2.doClick();
				MainWindow.jt3.setText(agg.getPath());
				MainWindow.jb3.doClick();
				MainWindow.jt4.setText(eval.getPath());
				MainWindow.jb4.doClick();
			}
		});
	}

	@Test
	public void singleFilesFoldUpTheTree() throws Exception {
		File dir = new File(ROOT, "target/tree-single");
		load(script(dir, "gen", GEN), script(dir, "agg", AGG), script(dir, "eval", EVAL));
		RunCollection.RunInfo ri = treeRun(2, true, false);
		assertNotNull(ri.pi);
		System.out.println("path:\n" + ri.pi);
		// The expected total grows by 100 for each node in ri.pi.numNodes; with 3 nodes it is
		// (total,300) followed by a newline.
		assertEquals("(total," + (100 * ri.pi.numNodes) + ")\n", ri.Data);
	}

	@Test
	public void directoryIsRsyncedOnTheServersRequest() throws Exception {
		final File dir = new File(ROOT, "target/tree-dir/job");
		script(dir, "gen", GEN);
		script(dir, "agg", AGG);
		script(dir, "eval", EVAL);
		// Removing copies left by earlier runs lets the later exists check and the wait for
		// job.sha1 show that this run produced them.
		new File(REMOTE_HOME, "PLMR/job/gen").delete();
		new File(REMOTE_HOME, "PLMR/job.sha1").delete();
		edt(new Runnable() {
			public void run() {
				MainWindow.jt2.setText(dir.getPath());
				MainWindow.jb2.doClick();
				MainWindow.jlist2.setSelectedValue("gen", true);
				MainWindow.jlist3.setSelectedValue("agg", true);
				MainWindow.jlist4.setSelectedValue("eval", true);
				MainWindow.jta1.setText("127.0.0.1\n127.0.0.2\n127.0.0.3");
				MainWindow.jcc.setSelectedIndex(3);
				MainWindow.jcb.setSelected(true);
				MainWindow.jcb2.setSelected(false);
			}
		});
		int before = pwhn.cP.Res_Content.getRuns().length;
		click(MainWindow.jp1b, "Run!");
		// not synced: decline the native sync, so the server asks for the directory itself
		close(dialog("Sync?", 10000), "No");
		awaitRunEnd(120000);
		// getRun(before) picks the run this test added, whatever came before it.
		RunCollection.RunInfo ri = pwhn.cP.Res_Content.getRun(before);
		assertEquals("(total," + (100 * ri.pi.numNodes) + ")\n", ri.Data);
		assertTrue(new File(REMOTE_HOME, "PLMR/job/gen").exists());
		// hasher.py lists the synced files in sha1sum's format
		File sha = new File(REMOTE_HOME, "PLMR/job.sha1");
		// The run may already have ended, so this gives job.sha1 up to 5 s (50 times 100 ms) to
		// appear.
		for (int i = 0; i < 50 && !sha.exists(); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(sha.toPath())).contains(
				"7eb262261b6e08a0694598ec8d58e1f2f5037c09  PLMR/job/gen\n"));
	}

	@Test
	public void serverWithBadArgumentsPrintsUsage() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", new File(ROOT, "plmr-server/plmr.jar").getPath(),
				"utep.plmr.server.plmr_server_main", "x").redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the process cannot stall on a full
		// pipe.
		String out = new String(CmdExecer.readAll(p.getInputStream()));
		assertEquals(129, p.waitFor());
		assertTrue(out, out.startsWith("Usage:"));
	}

	@Test
	public void threeInOneFileServesGenAggAndEval() throws Exception {
		File dir = new File(ROOT, "target/tree-3in1");
		// One script picks its role from its first argument. As agg, it reads records made of a
		// length line, then that many bytes, then one skipped byte. For records 4/"100\n" and
		// 3/"20\n" it adds 100 and 20 and prints 120. As eval, it wraps the first word of its
		// input as (total,N).
		File all = script(dir, "all", "#!/usr/bin/env python3\nimport sys\nm = sys.argv[1]\n"
				+ "if m == 'gen':\n    print(100)\nelif m == 'agg':\n"
				+ "    d = sys.stdin.buffer.read()\n    s = 0\n    while d.strip():\n"
				+ "        n, d = d.split(b'\\n', 1)\n        s += int(d[:int(n)])\n        d = d[int(n) + 1:]\n"
				+ "    print(s)\nelse:\n    print('(total,%s)' % sys.stdin.read().split()[0])\n");
		load(all, all, all);
		// The in3 flag is set here, matching the single file loaded for all three roles.
		RunCollection.RunInfo ri = treeRun(4, true, true);
		assertEquals("(total," + (100 * ri.pi.numNodes) + ")\n", ri.Data);
	}

	@Test
	public void runWithoutPathInfoStillAddsTheRun() throws Exception {
		File dir = new File(ROOT, "target/tree-single");
		load(script(dir, "gen", GEN), script(dir, "agg", AGG), script(dir, "eval", EVAL));
		RunCollection.RunInfo ri = treeRun(2, false, false);
		// Without path info there is no node count to compare against, so any total from 100 to
		// 900 in steps of 100 passes, and ri.pi must stay null.
		assertTrue(ri.Data, ri.Data.matches("\\(total,[1-9]00\\)\n"));
		assertEquals(null, ri.pi);
	}
}
