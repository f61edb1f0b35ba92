/*
 * Exercises HttpLoader.fetch against a loopback HttpServer started fresh for each test, recording
 * each outcome with the thread class that delivered it. Successful bodies are expected in call
 * order on an AsyncRunner thread, with the cookie from one response sent back on later requests to
 * the host. Refused connections, error statuses and truncated bodies are expected to reach onError
 * on a WorkerThread. The text and URL helpers are checked against fixed inputs.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpLoaderTest {
  /** Records each outcome with the class of the thread that delivered it. */
  private static final class Recorder implements HttpListener {
    /**
     * Filled on the loader's threads and drained on the test thread, which is why a blocking queue
     * is used.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    public void onTick() {
    }

    public void onResponse(byte[] data, String url) {
      events.add(Thread.currentThread().getClass().getName() + " " + url + " " + new String(data));
    }

    public void onError() {
      events.add(Thread.currentThread().getClass().getName() + " error");
    }

    /**
     * Waits up to ten seconds and returns null on timeout, so a missing callback fails the
     * assertion instead of hanging the test.
     */
    String next() throws InterruptedException {
      return events.poll(10, TimeUnit.SECONDS);
    }
  }

  private HttpServer server;
  /** Path and Cookie header of each request, in arrival order. */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Loopback server: /login sets a cookie, /missing answers 404, /short ends its body before its
   * length, any other path echoes itself.
   */
  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port; base() reads it back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // getFirst gives null when no Cookie header was sent, which shows as "null" in the
        // recorded line.
        requests.add(path + " " + ex.getRequestHeaders().getFirst("Cookie"));
        if (path.equals("/missing")) {
          // A length of -1 sends the status with no body.
          ex.sendResponseHeaders(404, -1);
          ex.close();
          return;
        }
        if (path.equals("/short")) {
          // Declares 100 bytes but writes only the six of the path before closing, so the client
          // sees the body end early.
          ex.sendResponseHeaders(200, 100);
          ex.getResponseBody().write(path.getBytes());
          ex.close();
          return;
        }
        if (path.equals("/login")) {
          ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
        }
        ex.getResponseHeaders().add("Content-Type", path.equals("/b") ? "text/plain; charset=windows-1251" : "text/html");
        byte[] body = path.getBytes();
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Delay 0 closes the server at once so the next test can bind a new one.
    server.stop(0);
  }

  private String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Test
  public void bodiesArriveInCallOrderWithTheirTypeAndTheHostsCookie() throws Exception {
    Recorder r = new Recorder();
    HttpLoader.fetch(r, base() + "/login");
    HttpLoader.fetch(r, base() + "/a");
    HttpLoader.fetch(r, base() + "/b");
    assertEquals("AsyncRunner " + base() + "/login /login", r.next());
    assertEquals("AsyncRunner " + base() + "/a /a", r.next());
    assertEquals("AsyncRunner " + base() + "/b /b", r.next());
    // The first request carries no cookie; the later two carry the one set by /login, with a
    // trailing semicolon.
    assertEquals("[/login null, /a sid=42;, /b sid=42;]", requests.toString());
    // The last response's type, kept until the next request starts.
    assertEquals("text/plain; charset=windows-1251", HttpLoader.contentType);
  }

  @Test
  public void aRefusedConnectionOrAnErrorStatusReachesOnErrorThroughWorkerThread() throws Exception {
    // Binding and then closing the socket yields a loopback port on which nothing listens, so the
    // connection is refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int port = closed.getLocalPort();
    closed.close();
    Recorder r = new Recorder();
    HttpLoader.fetch(r, "http://127.0.0.1:" + port + "/");
    HttpLoader.fetch(r, base() + "/missing");
    assertEquals("WorkerThread error", r.next());
    assertEquals("WorkerThread error", r.next());
    // The refused fetch never reaches the server, so only /missing is recorded.
    assertEquals(1, requests.size());
    assertEquals("/missing", requests.get(0).split(" ")[0]);
  }

  @Test
  public void aBodyShorterThanItsLengthReachesOnError() throws Exception {
    Recorder r = new Recorder();
    HttpLoader.fetch(r, base() + "/short");
    assertEquals("WorkerThread error", r.next());
  }

  @Test
  public void toTextReadsWindows1251AndUrlEncodeEscapesUtf8() {
    byte[] cp1251 = {'O', 'k', (byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8};
    assertEquals("Ok\u0410\u044F\u0401\u0451", HttpLoader.toText(cp1251));
    // The expected text keeps letters, digits and -_.!~*'() as they are, turns a space into '+'
    // and writes other characters as lowercase %xx escapes of their UTF-8 bytes.
    assertEquals("aZ09-_.!~*'()+%2f%0a%c3%a9%d0%96%e2%82%ac",
        HttpLoader.urlEncode("aZ09-_.!~*'() /\n\u00e9\u0416\u20ac"));
  }
}
