package utep.plmr.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import rice.Continuation;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Node;
import rice.pastry.PastryNode;
import rice.pastry.commonapi.PastryEndpoint;

import utep.plmr.CmdExecer;
import utep.plmr.Runners;
import utep.plmr.server.messages.BuildMessage;
import utep.plmr.server.messages.RSyncReqMessage;
import utep.plmr.server.messages.SendResMsg;

/**
 * One query on this node: runs its Gen, collects the results of its children and folds them with
 * Agg until SendResMsg reports them to the parent, or to the client at the root.
 */
public class Query {
	public Id root;
	public plmr_client_connection client;
	public String query_ID;
	public int tree_type;

	/**
	 * Every node the BuildMessage came from; the constructor's sender is first.
	 */
	public List parents = new ArrayList();
	int nextParent = 0;

	public List results = new ArrayList();
	public List paths = new ArrayList();
	public List childRsyncs = new ArrayList();
	public int numNodes = 1;

	public boolean bCollPathInfo;
	public boolean bFile3in1;
	public boolean bAwaitRsync;
	public String bAwaitInit_cmd;
	public String Agg_cmd = "";

	boolean bGenRunning;
	long giveUp;

	public Query(Id root, plmr_client_connection pcc, Id from, String query_ID, int tree_type) {
		this.root = root;
		this.client = pcc;
		this.query_ID = query_ID;
		this.tree_type = tree_type;
		parents.add(from);
	}

	public void addResult(byte[] r) {
		if (r != null)
			results.add(r);
	}

	/**
	 * Registers this query, or only records one more parent when a query with bm's id is already
	 * known.
	 */
	public void checkQuery(BuildMessage bm, plmr_client_connection pcc, boolean sendDown,
			Hashtable queries, Node node, Endpoint endpoint, String user) throws Exception {
		Query q = (Query) queries.get(bm.query_ID);
		if (q != null) {
			// seen before: one more parent, nothing runs again
			q.parents.add(bm.from);
			return;
		}
		queries.put(query_ID, this);
		long timeout = bm.timeout;
		// Deadline that checkAndAgg stops waiting at.
		giveUp = System.currentTimeMillis() + timeout;
		bFile3in1 = bm.bFile3in1;
		bCollPathInfo = bm.bCollPathInfo;
		// In 3in1 mode one file serves as Gen and Agg, told apart by the argument taken from
		// S3in1_cmdlines.
		if (bFile3in1)
			Agg_cmd = bm.Init_cmd + " " + Runners.S3in1_cmdlines[1];
		else if (bm.Agg_cmd != null)
			Agg_cmd = bm.Agg_cmd;
		String gen = bm.Init_cmd + (bFile3in1 ? " " + Runners.S3in1_cmdlines[0] : "");

		// Without an rsync base dir the scripts travel in the message. With one, Gen runs only
		// when the .sha1 list names Init_cmd with this content; otherwise rsync is requested
		// first.
		if (bm.RSyncBaseDir == null) {
			write(bm.Init_cmd, bm.Init_content);
			if (bm.Agg_cmd != null)
				write(bm.Agg_cmd, bm.Agg_content);
			runGen(node, gen);
		} else if (isHashed(bm.RSyncBaseDir + ".sha1", bm.Init_cmd, bm.Init_content)) {
			runGen(node, gen);
		} else {
			// These flags keep checkAndAgg waiting until the files arrive.
			bAwaitRsync = true;
			bAwaitInit_cmd = bm.Init_cmd;
			RSyncReqMessage rsm = new RSyncReqMessage(node.getId(), bm.from,
					InetAddress.getLocalHost().getHostAddress(), bm.RSyncBaseDir);
			rsm.username = user;
			rsm.query_ID = query_ID;
			// With a client connection the request goes to the client; otherwise it is routed to
			// the sending node.
			if (pcc != null)
				pcc.send(rsm);
			else
				endpoint.route(bm.from, rsm, null);
		}

		if (sendDown) {
			bm.sendDown(node, endpoint);
			// report before the parent does: sendDown lowered bm.timeout for the children
			((PastryEndpoint) endpoint).scheduleMessage(new SendResMsg(this, false),
					Math.max(timeout - plmr_srv_app.WAIT_DIV_TIME, plmr_srv_app.AGG_WAIT_TIME));
		}
	}

	/** Writes an executable file, through a new file so that a running copy is not touched. */
	private static void write(String name, byte[] content) throws Exception {
		File f = new File(name);
		// A unique temporary name, made executable before the rename, so f is never seen half
		// written or without its exec bit.
		File t = new File(name + "." + System.nanoTime());
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(t);
		out.write(content);
		out.close();
		t.setExecutable(true);
		t.renameTo(f);
	}

	/** True when the list of hashes names file with the SHA-1 of content. */
	private static boolean isHashed(String list, String file, byte[] content) throws Exception {
		if (!new File(list).exists())
			return false;
		byte[] d = MessageDigest.getInstance("SHA-1").digest(content);
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < d.length; i++)
			line.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
		// Same layout as sha1sum output: 40 hex digits, two spaces, file name.
		line.append("  ").append(file);
		BufferedReader r = new BufferedReader(new FileReader(list));
		try {
			for (String l = r.readLine(); l != null; l = r.readLine())
				if (l.equals(line.toString()))
					return true;
		} finally {
			r.close();
		}
		return false;
	}

	private void runGen(Node node, String cmd) {
		// Set before starting, so checkAndAgg waits from the start. Cleared on success and on
		// failure, so a failed Gen does not hold the query until giveUp.
		bGenRunning = true;
		((PastryNode) node).process(new CmdExecer(cmd, null, null), new Continuation() {
			public void receiveResult(Object result) {
				addResult((byte[]) result);
				bGenRunning = false;
			}

			public void receiveException(Exception e) {
				e.printStackTrace();
				bGenRunning = false;
			}
		});
	}

	/**
	 * Folds the results gathered so far into one through Agg, as FlatNativeRunner does. Returns
	 * the ms still to wait: more than 0 only while our own Gen output or rsync is pending, and no
	 * longer than the query's timeout.
	 */
	public int checkAndAgg(Node node) {
		// A single result is passed on unchanged; Agg runs only with two or more.
		if (Agg_cmd.length() > 0 && results.size() > 1) {
			byte[] out = null;
			while (results.size() > 0) {
				byte[] r = (byte[]) results.remove(0);
				// Outputs under 3 bytes are dropped, not folded.
				if (r.length < 3)
					continue;
				if (out == null) {
					out = r;
					continue;
				}
				// Agg gets two framed outputs, each as length, newline, bytes, newline. For
				// example "3\n100\n3\n200\n". Its output is then folded with the next result.
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				try {
					in.write(("" + out.length + "\n").getBytes());
					in.write(out);
					in.write(("\n" + r.length + "\n").getBytes());
					in.write(r);
					in.write('\n');
				} catch (Exception e) {
					e.printStackTrace();
				}
				CmdExecer ce = new CmdExecer(Agg_cmd, in.toByteArray(), null);
				ce.execute();
				out = ce.stdout;
			}
			if (out != null)
				results.add(out);
		}
		long left = giveUp - System.currentTimeMillis();
		// Polls in steps of at most 1000 ms; once giveUp has passed it returns 0 even while work
		// is pending.
		if ((bAwaitRsync || bAwaitInit_cmd != null || bGenRunning) && left > 0)
			return (int) Math.min(left, 1000);
		return 0;
	}

	public Id getNextParent() {
		// Cycles through the parents in turn.
		return (Id) parents.get(nextParent++ % parents.size());
	}

	public String toString() {
		return "Query{" + query_ID + "}";
	}
}
