package utep.plmr.server.messages;

import java.util.Hashtable;

import rice.Continuation;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.pastry.PastryNode;

import utep.plmr.CmdExecer;
import utep.plmr.server.Query;

/**
 * Asks the receiving node to push ReqedFile to ReqIP with rsync. The receiver does the sending.
 */
public class RSyncReqMessage implements Message {

	public Id from;
	public Id to;
	public String ReqIP;

	public String ReqedFile;

	public String query_ID;

	public String username = "";

	public byte getPriority() {
		return 25;
	}

	public RSyncReqMessage(Id f, Id t, String i, String file) {
		// As a receiver-driven protocol, we specify who to send
		// the file to and who it's from.
		this.from = f;
		this.to = t;
		ReqIP = i;
		ReqedFile = file;
	}

	public String toString() {
		return new String("RSyncReqMsg{" + query_ID + ":" + ReqedFile + "@"
				+ ReqIP + "}");
	}

	public String toFullString() {
		String r = "RSyncReqMsg{\n";
		r += "From:" + from + "\n";
		r += "To:" + to + "\n";
		r += "File:" + ReqedFile + "\n";
		r += "4ID:" + query_ID + "\n";
		r += "SendTo:" + ReqIP + "\n";
		r += "user:" + username + "\n";
		r += "}";
		return r;
	}

	@SuppressWarnings("unchecked")
	/*
	 * Here, we simply save this in the 'next rsync session', or if we're ready,
	 * send it immediately. Strategy: Group up recipient, and previous filename.
	 * So if we have 5 nodes waiting for access to bestFile, take it. Then move
	 * to the next host.
	 */
	public void process(final Node node, final Endpoint endpoint, Hashtable queries) {
		// Hashtable.get throws on a null key, so query_ID must be set before this runs.
		Query q = (Query) queries.get(query_ID);
		// While the query is waiting on rsync, requests are queued in childRsyncs instead of being
		// run now.
		if (q != null && q.bAwaitRsync) {
			q.childRsyncs.add(this);
		} else {
			// an argument list: the fields from the message are never split or read as options
			String[] cmd = { "rsync", "-arz", "--", ReqedFile, username + "@"
					+ ReqIP + ":~/PLMR/" };
			System.out.println("Rsync req, execing: " + String.join(" ", cmd));
			((PastryNode) node).process(new CmdExecer(cmd, null, null),
					new Continuation() {
						public void receiveResult(Object res) {
							// TODO: could do something, like read the file
							// length
							// and add it to our .log
							RSyncSentMessage rssm = new RSyncSentMessage(node
									.getId(), from, query_ID, ReqedFile);
							// Only a successful rsync notifies the requester.
							endpoint.route(from, rssm, null);

						}

						// A failed rsync sends nothing back to from.
						public void receiveException(Exception result) {
						}
					});

		}
	}
}
