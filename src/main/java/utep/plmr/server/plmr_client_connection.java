/*
 * Accepts one client socket from a listening channel, registers it for reads with the node's
 * selector and turns the received bytes into messages: a BuildMessage starts a tree here, and an
 * RSyncSentMessage is delivered to its target. Replies go back through send, each as a fresh
 * serialized object stream. The buffer in is shared across reads and emptied only once a whole
 * object has been deserialized.
 */
package utep.plmr.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import rice.p2p.commonapi.Message;
import rice.selector.SelectionKeyHandler;

import utep.plmr.server.messages.BuildMessage;
import utep.plmr.server.messages.RSyncSentMessage;

/**
 * A client on the PLMR port. It writes each object in an object stream of its own, which may
 * arrive in pieces: the bytes are gathered until they read as one object.
 */
public class plmr_client_connection {
	SocketChannel channel;
	plmr_srv_app psa;
	ByteArrayOutputStream in = new ByteArrayOutputStream();

	public plmr_client_connection(SelectionKey k, plmr_srv_app psa) throws IOException {
		this.psa = psa;
		channel = ((ServerSocketChannel) k.channel()).accept();
		// On a non-blocking server channel accept returns null when no connection is pending, and
		// then no read handler is registered.
		if (channel == null)
			return;
		channel.configureBlocking(false);
		psa.node.getEnvironment().getSelectorManager().register(channel,
				new SelectionKeyHandler() {
					public void read(SelectionKey key) {
						plmr_client_connection.this.read(key);
					}
				}, SelectionKey.OP_READ);
	}

	void read(SelectionKey key) {
		Object o;
		try {
			ByteBuffer bb = ByteBuffer.allocate(plmr_srv_app.SOCKET_BUFFER_SIZE);
			int n = channel.read(bb);
			if (n < 0) {
				key.cancel();
				close();
				return;
			}
			in.write(bb.array(), 0, n);
			// Each read re-parses everything buffered so far from its start; a partial stream
			// throws, and the catch keeps the bytes for the next read.
			o = new ObjectInputStream(new ByteArrayInputStream(in.toByteArray())).readObject();
		} catch (Exception e) {
			// not all of the object is here yet
			return;
		}
		// Cleared only after a complete object, so the next object starts in an empty buffer.
		in.reset();
		System.out.println(psa + " read from client: " + o);
		if (o instanceof BuildMessage)
			psa.buildTreeHere((BuildMessage) o, this);
		else if (o instanceof RSyncSentMessage)
			psa.deliver(((RSyncSentMessage) o).to, (Message) o);
	}

	public void send(Message m) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(b);
			out.writeObject(m);
			out.close();
			ByteBuffer bb = ByteBuffer.wrap(b.toByteArray());
			// A non-blocking write may take only part of the buffer, so this loops until all bytes
			// are out and yields whenever none were taken.
			while (bb.hasRemaining())
				if (channel.write(bb) == 0)
					Thread.yield();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
