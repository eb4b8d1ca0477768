package utep.plmr.server.messages;

import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.socket.SocketNodeHandle;

import utep.plmr.server.IdHelper;

/**
 * A tree-build request passed from node to node. sendDown rewrites from, to and senderProxyFor on
 * this same object before each route call, so these fields describe only the current hop.
 */
public class BuildMessage implements Message {

	public static final transient int FP_FTT = 2;
	public static final transient int FP_KBT = 3;
	public static final transient int CO_KBT = 4;

	static final long serialVersionUID = 32780L;
	// The id of who sent me this message
	public Id from;
	// The id of who I want to send it to
	public Id to;
	// In the case of roots proxying builds--like when we build the FP_FTT
	// and the first hop czrshes--we need to know who this result is really
	// for, esp. since we have to patch up our predecessors finger table.
	public Id senderProxyFor;
	// What protocol to use to build the tree.
	public int tree_type;
	// The id of the 'root' of the tree
	public Id root;
	public String query_ID;

	public String[] IPList;

	public String Init_cmd;
	public byte[] Init_content;

	public String Agg_cmd;
	public byte[] Agg_content;

	public String RSyncBaseDir;

	// Should we generate rsync-style paths with our results?
	public boolean bCollPathInfo;
	// Are all the files going to be in a tarball?
	public boolean bFile3in1;

	// How long (in ms) to wait around before giving up on a node.
	public long timeout;

	/**
	 * All three message classes here return 25, so none of them is given priority over the others.
	 */
	public byte getPriority() {
		return 25;
	}

	public BuildMessage() {
		super();
	}

	public BuildMessage(Id f, Id t) {
		this.from = f;
		this.to = t;
	}

	public String toString() {
		return new String("BM{" + query_ID + "@" + root + "}");
	}

	/**
	 * Init_content, Agg_content and IPList must be non-null, or this throws a
	 * NullPointerException. The contents are decoded with the platform default charset.
	 */
	public String toFullString() {
		String r = "BuildMsg{\n";
		r += "\tFrom:\t" + from + "\n";
		r += "\tTo:\t" + to + "\n";
		r += "\tRoot:\t" + root + "\n";
		r += "\tQueryID:\t" + query_ID + "\n";
		r += "\tType:\t" + tree_type + "\n";
		r += "\tIn_path:\t" + Init_cmd + "\n";
		r += "\tIn_cont:\t" + (new String(Init_content)) + "\n";
		r += "\tAg_path:\t" + Agg_cmd + "\n";
		r += "\tAg_cont:\t" + (new String(Agg_content)) + "\n";

		r += "\tIPs:{";
		for (int i = 0; i < IPList.length; i++) {
			r += IPList[i] + ",";
		}
		r += "\t\t}\n";

		r += "}\n";
		return r;

	}

	/*
	 * Look around the Routing Table to send this message further down the tree,
	 * being wary of establishing legitimate paths...
	 */
	public void sendDown(Node node, Endpoint endpoint) {
		RoutingTable rt = ((PastryNode) node).getRoutingTable();

		// This is a hack to fix the 'wandering send' problem. Basically the
		// right way to do this is figure out the 'best' node to
		// send the build message to--which usually means flipping bits of my
		// own id. Sometimes, however, this results in messages being sent
		// to 'not the best' but one 'better than me' then sitting around
		// bouncing back and forth between two nodes like monkeys.
		// So, the first thing at each hop we do is check the whole table
		// for a 'better than closest'. Then we take our existing algorithm,
		// and SUBTRACT that byte number away from the what the algorithm
		// says. This helps de-couple the flipping done by the algorithm
		// with anything we try and do localy to collapse the routing.

		Id To = to;
		// Keep the incoming values, because the fields are overwritten below before any routing
		// happens.
		Id Proxy = senderProxyFor;
		Id From = from;
		// Every receiver sees this hop, not the original sender, in from.
		from = node.getId();
		if (to != node.getId()) {
			// See if we can find someone better, closer to the 'to' field...
			rice.pastry.Id.Distance smallestD = IdHelper.XORDist((rice.pastry.Id)To, (rice.pastry.Id) node.getId());
			SocketNodeHandle snh = null;
			System.out.println("Our dist:" + smallestD + ",Original recpt. was " + to);
			// This is the row of the first differing 4-bit digit. Rows d down to 0 are scanned,
			// each with 16 columns (one per hex digit value), to look for any entry closer to To
			// than this node.
			int d = ((rice.pastry.Id)node.getId()).indexOfMSDD((rice.pastry.Id) To, 4);
			for (int i = d; i >= 0; i--) {
				for (int j = 0; j < 16; j++) {
					RouteSet rs = rt.getRouteSet(i, j);
					if (rs == null || rs.size() == 0)
						continue;
					SocketNodeHandle nh = (SocketNodeHandle) rs.closestNode();
					rice.pastry.Id.Distance theirD = IdHelper.XORDist((rice.pastry.Id) To, (rice.pastry.Id) nh.getId());
					if (IdHelper.XORDistanceComparator(theirD, smallestD) < 0) {
						smallestD = theirD;
						snh = nh;
					}
				}
			}
			if (snh != null) {
				System.out.println("Closer node is:" + snh + ",with dist:"
						+  smallestD);
				// A closer node gets the message unchanged apart from from, and the bit-flipping
				// fan-out below is skipped.
				endpoint.route(null, this, snh);
				return;
			}
			// Each proxying hop takes 8000 ms off the time budget, and a hop at the target takes
			// 4000. Nothing here stops timeout going negative.
			timeout -= 8000;
			// Only the bits below the first bit where Proxy and To differ are flipped. A negative
			// index makes f negative, and then the loop does not run.
			int f = ((rice.pastry.Id)Proxy).indexOfMSDB((rice.pastry.Id) To) - 1;
			// Children learn whom they are proxying for, so their results can be patched back to
			// To.
			senderProxyFor = To;

			for (int i = f; i >= 0; i--) {
				Id theirID = IdHelper.flipBit((rice.pastry.Id)To, i);
				// The same message object is routed once per flipped bit, with to rewritten each
				// time.
				to = theirID;
				RouteSet rs = rt.getBestEntry((rice.pastry.Id) to);
				NodeHandle cnh = null;
				NodeHandle cnh1 = null;
				if (rs != null)
					cnh = rs.closestNode();
				if (rs != null && rs.size() > 0 && to != From
						&& to != node.getId() && cnh != null) {
					endpoint.route(to, this, cnh);
					System.out.println("Proxy for:" + senderProxyFor
							+ ",sending BM for " + to + ",over next bit:"
							+ cnh);
				}
				if (cnh1 != null && cnh1 != node.getLocalNodeHandle()
						&& cnh1.getId() != From) {
					endpoint.route(theirID, this, cnh1);
					System.out.println("Proxy for:" + senderProxyFor
							+ ",sending BM for " + to + ",over closer:"
							+ cnh);
				}
			}
		} else {
			timeout -= 4000;
			// IF we're it, then we need to send the buildmsg just like in
			// klemmm.
		}

		// A negative j means Proxy and this node differ in no bit, so every one of the IdBitLength
		// bits is flipped. For example, if they first differ at bit 100, then bits 99..0 are each
		// flipped to give up to 100 children.
		int j = ((rice.pastry.Id) Proxy).indexOfMSDB((rice.pastry.Id)node.getId());
		if (j < 0)
			j = rice.pastry.Id.IdBitLength;

		senderProxyFor = node.getId();
		for (int i = j - 1; i >= 0; i--) {
			to = IdHelper.flipBit((rice.pastry.Id)node.getId(), i);
			RouteSet rs = rt.getBestEntry((rice.pastry.Id)to);
			NodeHandle cnh = null;
			NodeHandle cnh1 = null;
			if (rs != null)
				cnh = rs.closestNode();
			if (rs != null && rs.size() > 0 && to != From
					&& to != node.getId() && cnh != null) {
				endpoint.route(to, this, cnh);
				System.out.println("Sending BM for " + to + ",over next bit:"
						+ cnh);
			}
			if (cnh1 != null && cnh1 != node.getLocalNodeHandle()
					&& cnh1.getId() != From) {
				endpoint.route(to, this, cnh1);
				System.out.println("Sending BM for " + to + ",over closer:"
						+ cnh);
			}
		}
	}

}
