/*
 * Stand-in for the sites service that a PLMR server asks for its place (plmr_srv_app,
 * DLAB_REQ_STRING), which resolves nowhere: `java -cp plmr.jar sites.SitesServer PORT TABLE`
 * answers GET /?hostname=NAME with the "(lon,lat)" that TABLE gives NAME on a line
 * "NAME (lon,lat)", and with an empty line for a name it lacks. Point a server at it with
 * -Dplmr.sites=http://127.0.0.1:PORT/?hostname=
 */
package sites;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SitesServer {
  public static HttpServer start(int port, final String table) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getQuery();
        String name = (q != null && q.startsWith("hostname=")) ? q.substring(9) : "";
        String answer = "";
        BufferedReader r = new BufferedReader(new FileReader(table));
        for (String l = r.readLine(); l != null; l = r.readLine()) {
          String[] f = l.trim().split("\\s+");
          if (f.length == 2 && f[0].equals(name))
            answer = f[1];
        }
        r.close();
        byte[] b = (answer + "\n").getBytes();
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("sites service on port " + args[0] + ", table " + args[1]);
  }
}
