/* Stand-in for FreePastry 1.4 (no registry serves it): only what this project calls, written from its callers. */
package rice.pastry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rice.Continuation;
import rice.Executable;
import rice.environment.Environment;
import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.RouteMessage;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.routing.RoutingTable;
import rice.pastry.socket.SocketNodeHandle;

/**
 * A node that knows every other node of its ring. Requests between nodes are one object each way
 * over a TCP connection: {"HANDLE"}, {"PING"}, {"JOIN", handle}, {"NOTIFY", handle} and
 * {"ROUTE", id, serialized message}.
 */
public class PastryNode implements rice.p2p.commonapi.Node {
  private Environment env;
  private SocketNodeHandle handle;
  private List known = new ArrayList();
  private Application app;
  private volatile boolean ready;
  private ServerSocket server;
  private ExecutorService sender = Executors.newSingleThreadExecutor();

  public PastryNode(Id id, InetSocketAddress address, Environment env) throws IOException {
    this.env = env;
    handle = new SocketNodeHandle(id, address);
    server = new ServerSocket(address.getPort());
    Thread t = new Thread("PastryNode " + id) {
      public void run() {
        while (true) {
          try {
            Socket s = server.accept();
            try {
              ObjectInputStream in = new ObjectInputStream(s.getInputStream());
              Object reply = answer((Object[]) in.readObject());
              ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
              out.writeObject(reply);
              out.flush();
            } finally {
              s.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** Sends one request to the node at a and returns its answer. */
  public static Object request(InetSocketAddress a, Object[] req) throws IOException {
    Socket s = new Socket();
    try {
      s.connect(a, 5000);
      return request(s, req);
    } finally {
      s.close();
    }
  }

  public static Object request(Socket s, Object[] req) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
    out.writeObject(req);
    out.flush();
    try {
      return new ObjectInputStream(s.getInputStream()).readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e.toString());
    }
  }

  private Object answer(Object[] req) throws Exception {
    if ("PING".equals(req[0]))
      return "PONG";
    if ("JOIN".equals(req[0])) {
      SocketNodeHandle h = (SocketNodeHandle) req[1];
      ArrayList ring = new ArrayList();
      ring.add(handle);
      SocketNodeHandle[] others = knownHandles();
      for (int i = 0; i < others.length; i++) {
        try {
          request(others[i].getAddress(), new Object[] { "NOTIFY", h });
          ring.add(others[i]);
        } catch (IOException e) {
          removeNode(others[i]);
        }
      }
      addNode(h);
      return ring;
    }
    if ("NOTIFY".equals(req[0])) {
      addNode((SocketNodeHandle) req[1]);
      return "OK";
    }
    if ("ROUTE".equals(req[0])) {
      final rice.p2p.commonapi.Id id = (rice.p2p.commonapi.Id) req[1];
      final Message m = (Message) deserialize((byte[]) req[2]);
      env.getSelectorManager().invoke(new Runnable() {
        public void run() {
          receive(id, m);
        }
      });
      return "OK";
    }
    return handle;
  }

  /** Joins the ring of the boot node: afterwards every node knows every other. */
  public void join(SocketNodeHandle boot) throws IOException {
    if (boot != null) {
      List ring = (List) request(boot.getAddress(), new Object[] { "JOIN", handle });
      for (int i = 0; i < ring.size(); i++)
        addNode((SocketNodeHandle) ring.get(i));
    }
    ready = true;
  }

  private void addNode(SocketNodeHandle h) throws IOException {
    if (h.getId() == handle.getId())
      return;
    long t = System.currentTimeMillis();
    request(h.getAddress(), new Object[] { "PING" });
    h.setProximity((int) (System.currentTimeMillis() - t));
    synchronized (known) {
      if (indexOfKnown(h) >= 0)
        return;
      known.add(h);
    }
    tellApplication(h, true);
  }

  /** Forgets h, a known node that no longer answers, and tells the application it left, once. */
  private void removeNode(SocketNodeHandle h) {
    synchronized (known) {
      int i = indexOfKnown(h);
      if (i < 0)
        return;
      known.remove(i);
    }
    tellApplication(h, false);
  }

  /** The index in known of the node with h's id, or -1; called holding known's lock. */
  private int indexOfKnown(SocketNodeHandle h) {
    for (int i = 0; i < known.size(); i++)
      if (((SocketNodeHandle) known.get(i)).getId() == h.getId())
        return i;
    return -1;
  }

  /** On the selector thread: the application learns that h joined the ring, or left it. */
  private void tellApplication(final SocketNodeHandle h, final boolean joined) {
    env.getSelectorManager().invoke(new Runnable() {
      public void run() {
        if (app != null)
          app.update(h, joined);
      }
    });
  }

  public SocketNodeHandle[] knownHandles() {
    synchronized (known) {
      return (SocketNodeHandle[]) known.toArray(new SocketNodeHandle[0]);
    }
  }

  public rice.p2p.commonapi.Id getId() {
    return handle.getId();
  }

  public rice.p2p.commonapi.NodeHandle getLocalNodeHandle() {
    return handle;
  }

  public Environment getEnvironment() {
    return env;
  }

  public Endpoint buildEndpoint(Application application, String instance) {
    // The instance name is ignored here, while FreePastry tells an application's endpoints apart
    // by it.
    return new PastryEndpoint(this, application);
  }

  public void setApplication(Application application) {
    app = application;
  }

  public RoutingTable getRoutingTable() {
    return new RoutingTable((Id) getId(), knownHandles());
  }

  public boolean isReady() {
    return ready;
  }

  /** Runs task on a worker thread and hands its result to c on the selector thread. */
  public void process(final Executable task, final Continuation c) {
    new Thread() {
      public void run() {
        Object result = null;
        Exception ex = null;
        try {
          result = task.execute();
        } catch (Exception e) {
          ex = e;
        }
        final Object r = result;
        final Exception x = ex;
        env.getSelectorManager().invoke(new Runnable() {
          public void run() {
            if (x != null)
              c.receiveException(x);
            else
              c.receiveResult(r);
          }
        });
      }
    }.start();
  }

  /**
   * Sends a serialized copy of m, taken now, to hint, or else to the known node (this one
   * included) whose id is closest to id on the ring.
   */
  public void route(final rice.p2p.commonapi.Id id, Message m, SocketNodeHandle hint) {
    final byte[] b;
    try {
      b = serialize(m);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    // Unlike FreePastry, which routes hop by hop through its routing table and leaf set, this
    // sends straight to the target. forward() is therefore called only at the receiving node.
    final SocketNodeHandle to = (hint != null) ? hint : closestTo((Id) id);
    if (to.getId() == getId()) {
      env.getSelectorManager().invoke(new Runnable() {
        public void run() {
          try {
            receive(id, (Message) deserialize(b));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      return;
    }
    sender.execute(new Runnable() {
      public void run() {
        try {
          request(to.getAddress(), new Object[] { "ROUTE", id, b });
        } catch (IOException e) {
          System.out.println("could not route " + id + " to " + to + ": " + e);
          removeNode(to);
        }
      }
    });
  }

  private SocketNodeHandle closestTo(Id id) {
    BigInteger ring = BigInteger.ONE.shiftLeft(Id.IdBitLength);
    SocketNodeHandle best = handle;
    BigInteger bestD = null;
    SocketNodeHandle[] all = knownHandles();
    for (int i = -1; i < all.length; i++) {
      SocketNodeHandle h = (i < 0) ? handle : all[i];
      BigInteger d = ((Id) h.getId()).toBigInteger().subtract(id.toBigInteger()).abs();
      d = d.min(ring.subtract(d));
      if (bestD == null || d.compareTo(bestD) < 0) {
        best = h;
        bestD = d;
      }
    }
    return best;
  }

  /** On the selector thread: the application sees forward(), then deliver() unless it said no. */
  private void receive(final rice.p2p.commonapi.Id id, final Message m) {
    if (app == null)
      return;
    RouteMessage rm = new RouteMessage() {
      public rice.p2p.commonapi.Id getDestinationId() {
        return id;
      }

      public rice.p2p.commonapi.NodeHandle getNextHopHandle() {
        return handle;
      }

      public Message getMessage() {
        return m;
      }
    };
    if (app.forward(rm))
      app.deliver(id, m);
  }

  private static byte[] serialize(Object o) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(b);
    out.writeObject(o);
    out.close();
    return b.toByteArray();
  }

  private static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
    return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
  }
}
