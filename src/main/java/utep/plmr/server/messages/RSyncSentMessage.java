package utep.plmr.server.messages;

import java.io.File;
import java.util.Hashtable;

import rice.Continuation;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.pastry.PastryNode;

import utep.plmr.CmdExecer;
import utep.plmr.Runners;
import utep.plmr.server.Query;
import utep.plmr.server.plmr_srv_app;

/** 
 * This is the class which tells a node that the file it requested
 * via rsync has been sent to it.
 * 
 */
public class RSyncSentMessage implements Message {
	
	public Id from, to;
	public String 
	query_ID,
	SyncedFile;
	
	public RSyncSentMessage(Id from, Id to, String q, String s){
		this.from = from;
		this.to = to;
		query_ID = q;
		SyncedFile = s;
	}
	
	public byte getPriority(){
		return 25;
	}
	
	public String toString(){
		return "RSyncSentMsg{"+query_ID+"}";
	}
	
	public String toFullString(){
		return "RSyncSentMsg{\nFrom:"+from+"\n"
						   +"To:"+to+"\n"
						   +"4ID:"+query_ID+"\n"
						   +"\n}";
	}

	/** We process an rsync-arrived-message by:
	 * (1) clearing the query's rsync-wait flag and re-hashing the synced file
	 * (2) running the query's pending init command, if any
	 * (3) forwarding the file by rsync to all children waiting for it
	 * 
	 * 
	 * @param node The node
	 * @param endpoint The endpoint to route messages to child nodes.
	 * @param queries the queries-hashtable to look the query up in.
	 * @param ssh_username the user name used for rsync to the children.
	 */
	@SuppressWarnings("unchecked")
	public void process(Node node, Endpoint endpoint, Hashtable queries, String ssh_username){
		
		// We received the res-file we "waited" for (this flag was set by the query)
		final Query q = (Query) queries.get(query_ID);
		
		// If the query is not in the table, nothing happens: no flag is cleared, no init command
		// runs and waiting children get no rsync.
		if (q == null)
			return;
		
		q.bAwaitRsync = false;
		
		System.out.println("Got Rsync for: "+SyncedFile);
		
		// And delete corresponding ".sha1" file
		new File(SyncedFile+".sha1").delete();
		
		// And update hashes for it !
		((PastryNode)node).process(new CmdExecer(plmr_srv_app.HASHER_SCRIPT+" "+SyncedFile,"\n".getBytes(),null), new Continuation(){
			public void receiveResult(Object res){
			}
			
			public void receiveException(Exception result){
			}
		});
		
		
		// OK, while are here, might as well execute the bAwaitInit_cmd, if we have it
		if(q.bAwaitInit_cmd != null){
			System.out.println("Sched'ing init run of: "+q.bAwaitInit_cmd);
			
			String cmd_l = "";
			// For a 3-in-1 query the first 3-in-1 command line is passed as an argument to the
			// init command.
			if(q.bFile3in1)
				cmd_l = " "+Runners.S3in1_cmdlines[0];
			
			((PastryNode)node).process(new CmdExecer(q.bAwaitInit_cmd+cmd_l,null,null),new Continuation() {
				public void receiveResult(Object result){
					try{
						// The result is cast to byte[]; any failure here, including a bad cast, is
						// only printed. The init file is deleted only if its path ends in "/Init-"
						// plus ten or more digits.
						q.addResult((byte[])result);
						
						// Being extra careful here ! Init-"random" file names,
						// so that we don't accidentally delete some other file !
						if(q.bAwaitInit_cmd != null && q.bAwaitInit_cmd.matches("^.*?/Init-(\\d){10,}$"))
							new File(q.bAwaitInit_cmd).delete();		
						
					} catch(Exception exc){
						exc.printStackTrace();
					}
					
				}
				
				public void receiveException(Exception result){
					System.out.println("There was an error in Init: "+result);
				}
			});
			
			// and that's it, forget about bAwaitInit_cmd
			q.bAwaitInit_cmd = null;
		}			
		
		
		// Also, if we have any children "waiting" for their rsync we'll
		// answer to them too
		while(q.childRsyncs.size() > 0){
			
			// Removing from the head drains the list, so each waiting child is served once and the
			// loop ends when the list is empty.
			final RSyncReqMessage rsrm = (RSyncReqMessage)q.childRsyncs.remove(0);
			
			// The "--" stops a file name starting with "-" from being read as an rsync option; the
			// file lands in ~/PLMR/ on the child's host.
			String[] cmd = {"rsync", "-arz", "--", rsrm.ReqedFile, ssh_username+"@"+rsrm.ReqIP+":~/PLMR/"};
			
			System.out.println("Sched'ing rsync to waiting child: "+String.join(" ", cmd)); 
			
			((PastryNode)node).process(new CmdExecer(cmd,null,null),new Continuation() {
				public void receiveResult(Object res){
					
					// The child gets the same kind of message, so it repeats this processing and
					// passes the file on to its own waiting children.
					RSyncSentMessage rssm = new RSyncSentMessage(node.getId(),rsrm.from,rsrm.query_ID,rsrm.ReqedFile);
					endpoint.route(rsrm.from, rssm, null);
				}
				
				// A failed rsync is dropped silently, and that child is never told its file
				// arrived.
				public void receiveException(Exception result){
				}
			});
		
		}
		
	}
	
	
}
