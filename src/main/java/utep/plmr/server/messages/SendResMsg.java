package utep.plmr.server.messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.pastry.commonapi.PastryEndpoint;

import utep.plmr.server.PathInfo;
import utep.plmr.server.Query;

/**
 * 
 * This class is the root of an internal aggregation-tree,
 * it is scheduled as a message with a particular deadline,
 * basically the aggregation-timeout.
 * 
 * process() method does it.
 * 
 */
public class SendResMsg implements Message {
	
	public Query q;
	
	// Most of the time will always be false
	public boolean bSentOnce = false;
	
	/**
	 * s is true for rescheduled copies. Once it is true, a remaining wait of 5000 ms or more is
	 * not honoured and results are sent. For example, to=8000 waits on the first pass but sends on
	 * later ones.
	 */
	public SendResMsg(Query qu, boolean s){
		q = qu;
		bSentOnce = s;
	}
	
	public byte getPriority(){
		return 25;
	}
	
	public String toString(){
		return "SendResMsg{"+q+"}";
	}
	
	
	/** @return true once the results are sent and the query is over */
	public boolean process(Endpoint endpoint, Node node, int perc_RingSize, String lat, String lon){
		// Try checking & aggregating, maybe all children heard from
		int to = q.checkAndAgg(node);
		
		// check for wait condition
		if( to > 0 && (to < 5000 || !bSentOnce)){ 
			
			// re-exec myself
			((PastryEndpoint)endpoint).scheduleMessage(new SendResMsg(q,true), to);
			
			// or forward to parent, return results that we have !
		} else {
			
			// Collect the aggregated results
			ResultMessage rm = new ResultMessage();
			rm.from = node.getId();
			
			if(q.results.size() > 0){
				ByteArrayOutputStream out = new ByteArrayOutputStream(); 
				
				try {
					// Drains the results list, ending each result with a newline. For example, "a"
					// and "b" become "a\nb\n".
					while(q.results.size() > 0){
						byte[] ls = (byte[]) q.results.remove(0);
						out.write(ls);			
						out.write('\n');
					}
				} catch ( IOException ioex ){ ioex.printStackTrace(); }
				
				rm.result = out.toByteArray();
				
			} else 
				rm.result = new byte[0];
			
			
			rm.query_ID = q.query_ID;
			rm.root = q.root; 
			
			// in case we're collecting path-info, record all
			if(q.bCollPathInfo){
				try {
					// Paths gathered from children become the sub-paths of this node's PathInfo.
					PathInfo pi = new PathInfo(InetAddress.getLocalHost(), node.getId(), (PathInfo[])q.paths.toArray(new PathInfo[0]), System.currentTimeMillis());
					pi.payload_size = rm.result.length; // set payload to uncompressed file-size
					pi.lat = lat;	// add it's own coordinates !
					pi.lon = lon;
					pi.numNodes = q.numNodes;
					pi.ringSize  = perc_RingSize;
					
					rm.path = pi;
					
				} catch ( Exception e ){ e.printStackTrace(); }
			}
			
			// If we're the client-node, send result directly to the client !
			if( q.client != null ){
				System.out.println("Sending result to client");
				
				q.client.send(rm);
				// The client connection is closed after one result, so only one result is
				// delivered per query.
				q.client.close();
				
				// prepare to route towards parent
			} else {
				
				Id sendTo = q.getNextParent();
				
				
				System.out.println("Sending result to node: "+sendTo);
				rm.to = sendTo;
				
				// With no parent, the result is not sent anywhere.
				if(sendTo != null)
					endpoint.route(sendTo, rm, null);
			}
			
			
			// deletion only if it's Agg_cmd follows our convention !
			if(q.Agg_cmd.matches("^.*?/Agg-(\\d){10,}$"))
				new File(q.Agg_cmd).delete();
			// true means the query is finished here. The Agg file above is deleted only if its
			// path ends in "/Agg-" plus ten or more digits.
			return true;
		}
		// false means a copy was rescheduled and the query stays open.
		return false;
		
	}
	
}
