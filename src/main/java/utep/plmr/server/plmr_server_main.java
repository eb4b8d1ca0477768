package utep.plmr.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import rice.environment.Environment;
import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.socket.SocketPastryNodeFactory;
import rice.pastry.standard.RandomNodeIdFactory;

public class plmr_server_main {
	/**
	 * Both ports share the same value.
	 */
	public static final int FP_PORT = 31780;
	public static final int PLMR_PORT = 31780;
	/**
	 * The join loop checks every 10 s and exits once more than 300 s have passed, which is after
	 * the 31st sleep (310 s).
	 */
	public static final long SLEEP_STEP = 10000;
	public static final long SLEEP_MAX = 300000;

	public static void main(String[] args) {
		/* Fill in any more specifics about the environment */
		Environment env = new Environment();
		try {
			// Four arguments are required. A missing or unparsable argument falls through to the
			// usage text and exit code 129.
			int bindport = Integer.parseInt(args[0]);
			InetAddress bootaddr = InetAddress.getByName(args[1]);
			int bootport = Integer.parseInt(args[2]);
			int plmrport = Integer.parseInt(args[3]);
			// build the bootaddress from the command line args
			InetSocketAddress bootaddress = new InetSocketAddress(bootaddr,
					bootport);

			// The constructor blocks until the node joins the ring or the process exits.
			new plmr_server_main(bindport, plmrport, bootaddress, env);

		} catch (Exception e) {
			// remind user how to use
			System.out.println("Usage:");
			System.out
					.println("java [-cp FreePastry-<version>.jar] utep.plmr.server.plmr_server_main bindport bootIP bootPort PLMRport");
			System.out
					.println("Example: java utep.plmr.server.plmr_server_main node1.example 31780");
			e.printStackTrace();
			System.exit(129);
		}
	}

	public plmr_server_main(int bindport, int plmrport,
			InetSocketAddress bootaddress, Environment env) throws Exception {
		// Generate the NodeIds Randomly
		NodeIdFactory nidFactory = new RandomNodeIdFactory(env);

		// construct a node factory, rooted on first
		PastryNodeFactory factory = new SocketPastryNodeFactory(nidFactory,
				bindport, env);

		// contact a well-known bootstrap node
		NodeHandle bootHandle = ((SocketPastryNodeFactory) factory)
				.getNodeHandle(bootaddress);

		// construct a new node
		PastryNode node = factory.newNode(bootHandle);

		// the node may require sending several messages to fully boot into the
		// ring
		long slept = 0;
		while (!node.isReady()) {

			// delay so we don't busy-wait
			Thread.sleep(SLEEP_STEP);
			slept += SLEEP_STEP;
			System.out.println("Waiting for " + slept / 1000 + "s");

			// abort if can't join
			if (slept > SLEEP_MAX) {
				System.exit(1);
			}
		}

		new plmr_srv_app(node, plmrport);

	}
}
