package utep.plmr.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Hashtable;

import rice.Continuation;
import rice.Executable;
import rice.environment.params.Parameters;
import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.RouteMessage;
import rice.pastry.PastryNode;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.routing.RoutingTable;
import rice.selector.SelectionKeyHandler;

import utep.plmr.server.messages.BuildMessage;
import utep.plmr.server.messages.LogFTMsg;
import utep.plmr.server.messages.RSyncReqMessage;
import utep.plmr.server.messages.RSyncSentMessage;
import utep.plmr.server.messages.ResultMessage;
import utep.plmr.server.messages.SendResMsg;

/**
 * The Pastry application. deliver() dispatches messages by type, forward() intercepts messages in
 * transit, and a server socket on plmrport accepts client connections.
 */
public class plmr_srv_app implements Application {
	/**
	 * the node we're running on
	 */
	public Node node;

	/**
	 * the endpoint we've created for our application
	 */
	protected Endpoint endpoint;

	/**
	 * Maps query_ID to Query. An entry is removed when SendResMsg.process returns true.
	 */
	private Hashtable queries;

	/**
	 * This is static but set by every constructor, so the last instance built wins.
	 */
	public static int SOCKET_BUFFER_SIZE;

	public static final int WAIT_TIME = 16;
	public static final int WAIT_DIV_TIME = 90000;
	/**
	 * This is used as the initial 100 ms delay of the finger-table log, which then repeats every
	 * 60000 ms.
	 */
	public static final int AGG_WAIT_TIME = 100;

	/**
	 * A running count of join minus leave notices. Nothing keeps it at zero or above.
	 */
	int perc_RingSize = 0;

	public static final String DLAB_REQ_STRING = "http://plmr-sites.example/plmr/allsites.php?hostname=";
	public static final String HASHER_SCRIPT = "python PLMR/plmr-server/hasher.py";

	BufferedWriter LogFile;

	String ssh_username;

	String lat, lon;
	
	public plmr_srv_app(Node node, int plmrport) throws Exception {
		queries = new Hashtable();

		// This is the local JVM user, later handed on as the rsync login.
		ssh_username = System.getProperty("user.name");
		Parameters p = node.getEnvironment().getParameters();
		SOCKET_BUFFER_SIZE = p
				.getInt("pastry_socket_scm_socket_buffer_size");

		this.node = node;

		// the second parameter gives our instance a name for debugging purposes
		this.endpoint = node.buildEndpoint(this, "PLMR-Server");

		/*
		 * deliver messages as soon as they arrive
		 * TODO: not sure about this.
		 */
		this.endpoint.register();

		ServerSocketChannel channel = ServerSocketChannel.open();
		// A channel must be non-blocking before it can be registered with a selector.
		channel.configureBlocking(false);
		// This lets a restarted server rebind the port while old connections are still closing.
		channel.socket().setReuseAddress(true);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(plmrport);
		channel.socket().bind(inetSocketAddress);
		final plmr_srv_app psa = this;
		// WAIT_TIME is passed as the interest set. 16 equals SelectionKey.OP_ACCEPT, so only
		// accept() is expected to fire.
		node.getEnvironment().getSelectorManager().register(channel,
				new SelectionKeyHandler() {

					public void accept(SelectionKey k) {
						try {
							// Each accept creates its own connection object. An IOException drops
							// only that connection.
							new plmr_client_connection(k, psa);
						} catch (IOException ie) {
							System.out.println("exc in new_srv_app, accept");
							ie.printStackTrace();
						}
					}

					public void connect(SelectionKey key) {
					

					}

					public void read(SelectionKey key) {
					}

					public void write(SelectionKey key) {
					}
				}, WAIT_TIME);

		//Parse the DLAB website to find who we are
		((PastryNode)node).process(new Executable(){
			public Object execute(){
				try{
					String h = InetAddress.getLocalHost().getHostName();
					BufferedReader bfr = new BufferedReader(
							new InputStreamReader((new URL(System.getProperty("plmr.sites", DLAB_REQ_STRING)+h)).openStream()));
					String line = bfr.readLine();
					bfr.close();
					if( (line == null) || (line.equals("")) ){
						//do nothing, leave things as they were.
						return null;
					}
					// The first and last characters are dropped. For example, "(a,b)" becomes lon
					// "a" and lat "b". A one-character line throws here and is caught, which
					// leaves lon and lat unchanged.
					line = line.substring(1,line.length()-1);
					
					String [] v = line.split(",");
					if(v.length>1){
						lon = v[0];
						lat = v[1];
					}
					
				} catch (Exception ex) {
					System.out.println("exc in new_srv_app, get lon,lat");
					ex.printStackTrace();
				}
				return null;
				
			}
		}, new Continuation(){
			public void receiveResult(Object result){
				//do nothing.
			}
			
			public void receiveException(Exception result){
				//do nothing.
			}
		});

		// FileWriter without append truncates the log on every start.
		LogFile = new BufferedWriter(new FileWriter("fingertable.log"));

		((PastryEndpoint) endpoint).scheduleMessageAtFixedRate(new LogFTMsg(),
				AGG_WAIT_TIME, 60000);

	}

	public void deliver(Id id, Message message) {
		// The once-a-minute log messages are kept off the console.
		if (!(message instanceof LogFTMsg))
			System.out.println(this + " received " + message + " for " + id);

		if (message == null)
			return;

		if (message instanceof BuildMessage) {
			// Someone asked us to work on their query; find out if we've seen
			// it before and if not, sign up.
			if (((BuildMessage) message).from == node.getId()) {
				return;
			}
			try {
				// Only the destination passes sendDown true and keeps spreading the build. A node
				// that merely overhears it in forward() passes false.
				checkQuery((BuildMessage) message, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (message instanceof LogFTMsg) {
			((LogFTMsg) message).process(node, LogFile);
		} else if (message instanceof SendResMsg) {
			if (((SendResMsg) message).process(endpoint, node, perc_RingSize, lat, lon))
				queries.remove(((SendResMsg) message).q.query_ID); // This query is
																// over, clean
																// up.
		} else if (message instanceof ResultMessage) {
			((ResultMessage) message).process(queries, endpoint, node);
		} else if (message instanceof RSyncReqMessage) {
			((RSyncReqMessage) message).process(node, endpoint, queries);
		} else if (message instanceof RSyncSentMessage) {
			// Rsync has finished, see if we can send our results yet.
			((RSyncSentMessage) message).process(node, endpoint, queries,
					ssh_username);
		}
	}

	/**
	 * Called when we hear about a new neighbor. Don't worry about this method
	 * for now.
	 */
	public void update(NodeHandle handle, boolean joined) {
		RoutingTable rt = ((PastryNode) node).getRoutingTable();
		if (joined) {
			perc_RingSize++;
		} else {
			perc_RingSize--;
		}
		System.out.println(this + ": " + handle + " joined: " + joined
				+ ",now:" + perc_RingSize);
		System.out.println("#Fingers:" + rt.numEntries());
	}

	/**
	 * Called when we are forwarding a message; TODO: Filter for builds,
	 * results...
	 * 
	 * @param msg
	 *            the message that we are forwarding
	 * @return whether or not to forward the message further
	 */
	public boolean forward(RouteMessage msg) {
		System.out.print(this + " forwarding:" + msg);
		if (msg != null)
			System.out.println(",to:" + msg.getDestinationId() + ",over:"
					+ msg.getNextHopHandle());
		if (msg.getMessage() == null
				&& msg.getDestinationId() != node.getId()) {
			System.out.print(this + " dropping null msg to "
					+ msg.getDestinationId());
			return false;
		}
		// only what passes through this node: at its last hop a message goes on to deliver()
		boolean through = !node.getLocalNodeHandle().equals(msg.getNextHopHandle());
		try {
			if (msg.getMessage() instanceof ResultMessage && through) {

				ResultMessage rm = (ResultMessage) msg.getMessage();
				Query q = (Query) queries.get(rm.query_ID);
				// If we're a FP_FTT tree, we're sticking around so drop it
				// here.
				if ((q != null) && (q.tree_type == BuildMessage.FP_FTT)) {
					if (rm.path != null)
						rm.path.delay2parent = System.currentTimeMillis()
								- rm.path.TS_sent;
					// Queue up the result message...
					q.addResult(rm.result);
					if (rm.path != null) {
						q.paths.add(rm.path);
						// numNodes sums the node counts reported by each child path.
						q.numNodes += rm.path.numNodes;
					}

					System.out
							.println("got a res for FP_FTT, saving and dropping");
					checkAndAgg(q);
					return false;
				}
				// Otherwise forward it normally
				return true;
			} else if (msg.getMessage() instanceof BuildMessage && through) {
				// Someone else is building a new tree and we just happened to
				// see it; nifty, sign-up!
				System.out.println(this + " overheard BuildMsg:" + msg);
				try {
					checkQuery((BuildMessage) msg.getMessage(), null, false);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Do nothing;
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// An exception, including a failed checkQuery on an overheard build, ends here, and the
		// message is then not forwarded.
		return false;
	}

	/**
	 * Gives a string of what we are...
	 * 
	 * @return our name.
	 */
	public String toString() {
		return "PLMR-Server " + endpoint.getId();
	}

	private void checkQuery(BuildMessage bm, plmr_client_connection pcc,
			boolean sendDown) throws Exception {
		// A fresh Query is built on every call, and the queries table is handed to
		// Query.checkQuery along with it.
		Query q = new Query(bm.root, pcc, bm.from, bm.query_ID, bm.tree_type);

		q.checkQuery(bm, pcc, sendDown, queries, node, endpoint, ssh_username);
	}

	private void sendBuildMsgDown(BuildMessage bm) {
		bm.sendDown(node, endpoint);
	}

	/* New query from a PLMR */
	public void buildTreeHere(BuildMessage bm, plmr_client_connection pcc) {
		try {
			// This node is the root, and from, to and senderProxyFor all point to it for the first
			// hop.
			bm.root = node.getId();
			bm.to = bm.root;
			bm.senderProxyFor = bm.root;
			bm.from = bm.root;
			// The budget is 120000 ms. For example, after the root hop (4000) and one proxying hop
			// (8000), 108000 ms remain.
			bm.timeout = 120000;
			// The host name plus the current millisecond keeps IDs distinct unless two queries
			// start on one host in the same millisecond.
			bm.query_ID = InetAddress.getLocalHost().getHostName() + "/"
					+ System.currentTimeMillis();
			checkQuery(bm, pcc, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int checkAndAgg(Query q) {
		return q.checkAndAgg(node);
	}
}
