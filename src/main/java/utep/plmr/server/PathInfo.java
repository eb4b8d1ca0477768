package utep.plmr.server;

import java.io.Serializable;
import java.net.InetAddress;

import rice.p2p.commonapi.Id;

/**
 * What one node of a tree run reports about itself and the nodes below it: its address and
 * place, the delay of the link to its parent and the bytes sent over it.
 */
public class PathInfo implements Serializable {
	/**
	 * Kept fixed so a PathInfo written by one build still reads in another.
	 */
	private static final long serialVersionUID = 310719804L;

	public InetAddress node_IP;
	public Id node_Id;
	// ms the result took to reach the parent; -1 for the root, which has no parent link
	public long delay2parent = -1;
	public long payload_size;
	public long TS_sent;
	/**
	 * Never null by default; toString recurses into every element, so a passed array must hold no
	 * nulls.
	 */
	public PathInfo[] children = new PathInfo[0];
	/**
	 * Counts this node itself, so a leaf reports 1.
	 */
	public int numNodes = 1;
	public int ringSize;
	public String lat, lon;

	public PathInfo() {
	}

	public PathInfo(InetAddress ip, Id id, PathInfo[] children, long TS_sent) {
		node_IP = ip;
		node_Id = id;
		this.children = children;
		this.TS_sent = TS_sent;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		append(sb, "");
		return sb.toString();
	}

	/**
	 * Each level down is indented by one more tab.
	 */
	private void append(StringBuffer sb, String indent) {
		sb.append(indent).append(node_IP).append(" ").append(node_Id)
				.append(" (").append(lon).append(",").append(lat).append(")")
				.append(" nodes:").append(numNodes).append(" ring:").append(ringSize)
				.append(" delay:").append(delay2parent).append("ms")
				.append(" payload:").append(payload_size).append("B\n");
		for (int i = 0; i < children.length; i++)
			children[i].append(sb, indent + "\t");
	}
}
