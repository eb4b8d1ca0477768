package utep.plmr.server.messages;

import java.util.Hashtable;

import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;

import utep.plmr.server.PathInfo;
import utep.plmr.server.Query;

/** This is the class, filled out by a foreground-running Node,
 * contains results from the Query as well as all statistics 
 * on the way. 
 */
public class ResultMessage implements Message {
	
	public Id from, to, root;
	
	public String query_ID;
	
	/**
	 * Starts as an empty array so a message with no result still carries zero bytes.
	 */
	public byte[] result = new byte[0];  
	
	public PathInfo path;
	
	public ResultMessage(){ }
	
	public ResultMessage(Id from, Id to){
		this.from = from;
		this.to = to;
	}
	
	public byte getPriority(){
		return 25;
	}
	
	public String toString(){
		return "ResMsg{"+query_ID+"@"+root+"}";
	}


	public String toFullString(){
		// Replaces a null result in place, so the field is non-null afterwards.
		if(result == null)
			result = new byte[0];
		
		return "ResMsg{\n\tFrom:\t"+from+"\n\tTo:\t"+to+"\n\tq_id:\t"+query_ID+"\n\troot:\t"+root+"\n\tRes:\t"+new String(result)+"\n\tPath:\t"+path+"\n}\n";
	}
	
	/** We process a results-arriving-message by:
	 * (1) calculating it's age (i.e. latency) 
	 * (2) finding the right query in the queries-hashtable and
	 *     adding its result-file, path information, node-number by continuing to travel
	 * (3) check & do aggregation !
	 * 
	 * 
	 * @param queries the queries-hashtable to look the query up in.
	 * @param endpoint The endpoint to route messages to parent nodes.
	 * @param node The node
	 */
	public void process(Hashtable queries, Endpoint endpoint, Node node){
			
		// Calculate transfer-time (on my local clock); there is no path without "Collect PathInfo"
		if(path != null)
			path.delay2parent = System.currentTimeMillis() - path.TS_sent;		
		
		// We received result-file (ahh, we really need to lock q !! hope this works !!
		Query q = (Query) queries.get(query_ID);
		
		if(q == null){
			// The message is forwarded unchanged toward the root. Only the root drops it, which
			// ends the forwarding.
			System.out.println("Got result for unknown query, routing towards root:"+root);
			
			if(!node.getId().equals(root))
				endpoint.route(root, this, null);
			else
				System.out.println("We are the root, dropping !");
			
			
			return;
		}
			
		// The result is added before checkAndAgg so the aggregation check counts it.
		q.addResult(result);
		
		if(path != null){
			q.paths.add(path);
			// Adds the sender's subtree node count to this query's total.
			q.numNodes += path.numNodes;
		}
		
		
		// (3)
		q.checkAndAgg(node);			
	}
	
}
