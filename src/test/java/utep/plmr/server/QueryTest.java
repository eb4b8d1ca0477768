/*
 * Exercises Query and plmr_srv_app on an in-process node at port 31799, whose test application
 * records each delivered message in delivered. BuildMessages from bm go through check, which
 * builds a Query and calls checkQuery as user someone. awaitGen then polls checkAndAgg until
 * nothing is pending. The tests cover writing gen and agg, adding a parent to a known query,
 * running gen or awaiting rsync depending on a sha1 list, folding results through agg, and a
 * second node that holds its query while gen still runs.
 */
package utep.plmr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import rice.environment.Environment;
import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.RouteMessage;
import rice.pastry.PastryNode;
import rice.pastry.socket.SocketPastryNodeFactory;
import rice.pastry.standard.RandomNodeIdFactory;

import utep.plmr.ClientFixture;
import utep.plmr.server.messages.BuildMessage;
import utep.plmr.server.messages.RSyncReqMessage;
import utep.plmr.server.messages.ResultMessage;

/** The branches of Query that tree runs rest on. */
public class QueryTest {
	static PastryNode node;
	static Endpoint endpoint;
	/**
	 * Filled from deliver on the selector thread and read by test threads; tests clear it before
	 * waiting for a new message.
	 */
	static List delivered = new ArrayList();
	static File dir = new File(ClientFixture.ROOT, "target/query");

	@BeforeClass
	public static void node() throws Exception {
		Environment env = new Environment();
		SocketPastryNodeFactory f = new SocketPastryNodeFactory(new RandomNodeIdFactory(env), 31799, env);
		node = f.newNode(f.getNodeHandle(new InetSocketAddress("127.0.0.1", 31799)));
		endpoint = node.buildEndpoint(new Application() {
			public boolean forward(RouteMessage m) {
				return true;
			}

			public void deliver(Id id, Message m) {
				delivered.add(m);
			}

			public void update(NodeHandle h, boolean joined) {
			}
		}, "test");
		endpoint.register();
	}

	/**
	 * Root and sender are both this node. Agg_cmd always lands in dir as id-agg, while the gen
	 * path comes from the caller. The single-file tests pass null for rsyncDir.
	 */
	static BuildMessage bm(String id, String gen, String rsyncDir) {
		BuildMessage bm = new BuildMessage(node.getId(), node.getId());
		bm.query_ID = id;
		bm.Init_cmd = gen;
		bm.Init_content = ClientFixture.GEN.getBytes();
		bm.Agg_cmd = new File(dir, id + "-agg").getPath();
		bm.Agg_content = ClientFixture.AGG.getBytes();
		bm.RSyncBaseDir = rsyncDir;
		bm.timeout = 5000;
		return bm;
	}

	static Query check(BuildMessage bm, Hashtable queries) throws Exception {
		Query q = new Query(bm.root, null, bm.from, bm.query_ID, bm.tree_type);
		// someone is the user name that the RSyncReqMessage carries back in the directory test.
		q.checkQuery(bm, null, false, queries, node, endpoint, "someone");
		return q;
	}

	static void awaitGen(Query q) throws Exception {
		// Polls every 100 ms for up to 10 s while checkAndAgg still reports a positive count.
		for (int i = 0; i < 100 && q.checkAndAgg(node) > 0; i++)
			Thread.sleep(100);
	}

	@Test
	public void singleFilesAreWrittenAndGenRunsOnce() throws Exception {
		Hashtable queries = new Hashtable();
		File gen = new File(dir, "q1-gen");
		// Deleting gen first lets canExecute show that checkQuery wrote it.
		gen.delete();
		Query q = check(bm("q1", gen.getPath(), null), queries);
		assertTrue(gen.canExecute());
		assertTrue(new File(dir, "q1-agg").canExecute());
		awaitGen(q);
		assertEquals("100\n", new String((byte[]) q.results.get(0)));

		// the same query again: one more parent, nothing runs again
		gen.delete();
		// The Query built here is dropped. Passing the same queries table makes checkQuery add a
		// parent to q instead, and gen is not written again.
		check(bm("q1", gen.getPath(), null), queries);
		assertFalse(gen.exists());
		assertEquals(2, q.parents.size());
		assertEquals(node.getId(), q.getNextParent());
	}

	@Test
	public void directoryRunsAtOnceOnlyWhenItsHashMatches() throws Exception {
		File job = new File(dir, "job");
		File gen = ClientFixture.script(job, "gen", ClientFixture.GEN);
		// The lowercase hex SHA-1 of GEN's bytes, which job.sha1 must list for gen to run without
		// waiting.
		byte[] d = MessageDigest.getInstance("SHA-1").digest(ClientFixture.GEN.getBytes());
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < d.length; i++)
			hex.append(String.format("%02x", d[i] & 0xff));
		FileWriter w = new FileWriter(job.getPath() + ".sha1");
		// The list uses sha1sum's layout: hash, two spaces, path. agg's entry is not a 40-digit
		// hash, so only gen's line is a real match.
		w.write("0000  " + job.getPath() + "/agg\n" + hex + "  " + gen.getPath() + "\n");
		w.close();
		Query q = check(bm("q2", gen.getPath(), job.getPath()), new Hashtable());
		assertFalse(q.bAwaitRsync);
		awaitGen(q);
		assertEquals(1, q.results.size());

		BuildMessage changed = bm("q3", gen.getPath(), job.getPath());
		// The new content no longer has the listed hash, so this query waits for rsync instead of
		// running gen.
		changed.Init_content = "#!/bin/sh\necho 200\n".getBytes();
		delivered.clear();
		q = check(changed, new Hashtable());
		assertTrue(q.bAwaitRsync);
		assertEquals(gen.getPath(), q.bAwaitInit_cmd);
		assertTrue(q.checkAndAgg(node) > 0);
		for (int i = 0; i < 50 && delivered.isEmpty(); i++)
			Thread.sleep(100);
		RSyncReqMessage rsm = (RSyncReqMessage) delivered.get(0);
		// The request names the directory, the query and the user given to check.
		assertEquals(job.getPath(), rsm.ReqedFile);
		assertEquals("q3", rsm.query_ID);
		assertEquals("someone", rsm.username);
	}

	@Test
	public void resultsFoldPairwiseThroughAgg() throws Exception {
		Query q = check(bm("q4", new File(dir, "q4-gen").getPath(), null), new Hashtable());
		awaitGen(q);
		// These are added after gen's 100. The fold gives 100 + 20 + 3000 = 3120, so x adds
		// nothing to the sum.
		q.addResult("20\n".getBytes());
		q.addResult("x".getBytes());
		q.addResult("3000\n".getBytes());
		assertEquals(0, q.checkAndAgg(node));
		assertEquals(1, q.results.size());
		assertEquals("3120\n", new String((byte[]) q.results.get(0)));

		q.results.clear();
		assertEquals(0, q.checkAndAgg(node));
		assertEquals(0, q.results.size());

		// With an empty Agg_cmd, the two results are kept apart rather than folded.
		q.Agg_cmd = "";
		q.addResult("20\n".getBytes());
		q.addResult("30\n".getBytes());
		q.checkAndAgg(node);
		assertEquals(2, q.results.size());
	}

	static ResultMessage result(String id, String r) {
		ResultMessage rm = new ResultMessage();
		rm.query_ID = id;
		rm.result = r.getBytes();
		return rm;
	}

	/** plmr_srv_app: results that come while Gen still runs, through this node or to it, are folded in. */
	@Test
	public void serverKeepsItsQueryUntilItReports() throws Exception {
		System.setProperty("plmr.sites", "http://127.0.0.1:1/?hostname=");
		final Environment env = new Environment();
		SocketPastryNodeFactory f = new SocketPastryNodeFactory(new RandomNodeIdFactory(env), 31798, env);
		final PastryNode node2 = f.newNode(f.getNodeHandle(new InetSocketAddress("127.0.0.1", 31799)));
		final plmr_srv_app app = new plmr_srv_app(node2, 31797);
		final BuildMessage bm = bm("q5", new File(dir, "q5-gen").getPath(), null);
		// Gen sleeps 2 s before printing 100, so results sent 800 ms later arrive while it still
		// runs.
		bm.Init_content = "#!/bin/sh\nsleep 2\necho 100\n".getBytes();
		bm.root = node2.getId();
		bm.tree_type = BuildMessage.FP_FTT;
		delivered.clear();
		// A one-element array lets the anonymous Runnable hand back forward's answer.
		final boolean[] forwarded = new boolean[1];
		// deliver and forward are called through the selector manager, the thread PastryNode also
		// uses for receive.
		env.getSelectorManager().invoke(new Runnable() {
			public void run() {
				app.deliver(node2.getId(), bm);
			}
		});
		// the first report is due at once, while Gen runs: it waits
		Thread.sleep(800);
		env.getSelectorManager().invoke(new Runnable() {
			public void run() {
				// A result for q5 passing through node2 toward the first node; its 20 and the 3000
				// delivered next both end up in the sum.
				forwarded[0] = app.forward(new RouteMessage() {
					public Id getDestinationId() {
						return node.getId();
					}

					public NodeHandle getNextHopHandle() {
						return node.getLocalNodeHandle();
					}

					public Message getMessage() {
						return result("q5", "20\n");
					}
				});
				app.deliver(node2.getId(), result("q5", "3000\n"));
			}
		});
		ResultMessage rm = null;
		// Waits up to 10 s for a ResultMessage to reach the first node's application, keeping the
		// last one found.
		for (int i = 0; i < 100 && rm == null; i++) {
			Thread.sleep(100);
			for (int j = 0; j < delivered.size(); j++)
				if (delivered.get(j) instanceof ResultMessage)
					rm = (ResultMessage) delivered.get(j);
		}
		assertFalse(forwarded[0]);
		// Gen's 100 plus 20 and 3000 gives 3120.
		assertEquals("3120\n\n", new String(rm.result));
	}
}
