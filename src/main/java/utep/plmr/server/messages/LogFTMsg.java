/*
 * Appends one timestamped line to the given writer summarizing the local Pastry routing table: its
 * entry count, then one group per occupied cell. The server app delivers this message to itself on
 * a fixed timer, each delivery adding one snapshot.
 */
package utep.plmr.server.messages;

import java.io.BufferedWriter;
import java.text.DateFormat;
import java.util.Date;

import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.pastry.Id;
import rice.pastry.PastryNode;
import rice.pastry.routing.RouteSet;
import rice.pastry.routing.RoutingTable;
import rice.pastry.socket.SocketNodeHandle;

/**
 * Periodic message that appends a snapshot of the local routing table
 * (finger table) to the log file.
 */
public class LogFTMsg implements Message {

	public byte getPriority() {
		return 25;
	}

	public void process(Node node, BufferedWriter LogFile) {
		RoutingTable rt = ((PastryNode) node).getRoutingTable();
		try {
			LogFile.write(DateFormat.getDateTimeInstance().format(new Date()));
			LogFile.write("(#");
			LogFile.write(rt.numEntries() + "");
			LogFile.write(",(");
			for (int i = 0; i < 40; i++) {
				int myCol = ((Id) node.getId()).getDigit(i, 4);
				for (int j = 0; j < 16; j++) {
					// Skips the cell whose column equals our own digit in this row, since that
					// column matches our own id prefix.
					if (j == myCol)
						continue;
					RouteSet rs = rt.getRouteSet(i, j);
					if (rs == null || rs.size() == 0)
						continue;

					LogFile.write("(");
					LogFile.write(i + "");
					LogFile.write(",");
					LogFile.write(j + "");
					LogFile.write(",");
					LogFile.write(rs.size() + "");
					LogFile.write(",(");

					// Only the closest handle is written, although the size written before it
					// counts every handle in the set.
					SocketNodeHandle nh = (SocketNodeHandle) rs.closestNode();

					LogFile.write(nh.getId() + "," + nh.getAddress() + ","
							+ nh.proximity() + ")");
					LogFile.write("),");
				}
			}
			LogFile.write("))");
			LogFile.newLine();
			// Flushes per snapshot; any exception is only printed, which can leave a partial line
			// in the log.
			LogFile.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
