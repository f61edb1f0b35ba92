/*
 * Downloads a URL on a background thread and hands the result to a listener. fetch starts one
 * thread per request, and each new thread first joins the one started before it, so requests run
 * one at a time in start order. run sends cookies stored for matching hosts and records Set-Cookie
 * and Content-Type headers. It then reads the body into data and starts a WorkerThread on error or
 * an AsyncRunner when data arrived. Cookies, the last content type, the byte counters and the
 * previous thread are static and shared by all loaders.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background HTTP fetch/post with cookie jar and content type tracking.
 */
public final class HttpLoader implements Runnable {
  /**
   * Content-Type of the most recent response. It is cleared at the start of each request, so it is
   * null if the last response had none.
   */
  public static String contentType;
  String url;
  private String method;
  private byte[] data;

  private HttpListener listener;
  private Thread thread;

  private Exception error;

  /**
   * Maps a host name to a Vector of name=value cookie strings, filled from responses and sent with
   * later requests.
   */
  private static Hashtable cookies;
  private static String cookieHeaderName;

  private static HttpListener defaultListener;

  /**
   * Running totals over all requests, never reset in this class.
   */
  private static int bytesRead;
  private static int bytesSent;

  /**
   * Thread of the most recent fetch; the next loader receives it and joins it before starting.
   */
  private static Thread lastThread;

  static {
    if (NoopCallback.instance == null) {
      NoopCallback.instance = new NoopCallback();
    }
    defaultListener = NoopCallback.instance;
    cookies = new Hashtable();
    cookieHeaderName = "Set-Cookie".toLowerCase();
  }

  /**
   * A null listener falls back to the shared NoopCallback, and a null URL becomes an empty string.
   */
  private HttpLoader(HttpListener nl, Thread t, String u) {
    this.error = null;
    if (nl != null)
      this.listener = nl;
    else
      this.listener = defaultListener;
    this.url = u != null ? u : "";
    this.thread = t;
  }

  public static void fetch(HttpListener listener, String url) {
    HttpLoader loader = new HttpLoader(listener, lastThread, url);
    loader.method = "GET";
    Thread t = new Thread(loader);
    lastThread = t;
    t.start();
  }

  public final void run() {
    // Waits for the previous request to finish; an interrupt simply ends the wait early.
    if (this.thread != null && this.thread.isAlive()) {
      try {
        this.thread.join();
        this.thread = null;
      } catch (InterruptedException ie) {
      }
    }

    this.error = null;
    try {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ie) {
      }
      // Set for the whole request and always cleared in the finally block, including on failure;
      // skipped while no game canvas exists.
      if (GameCanvas.instance != null) GameCanvas.instance.suppressPause = true;
      String bound = this.url;
      HttpLoader ldrInst = this;
      HttpConnection conn = null;
      InputStream in = null;
      OutputStream out = null;
      // no request body is kept, so a POST fails here
      byte[] payload = null;
      try {
        try {
          conn = (HttpConnection) Connector.open(bound);

          // Apply cookies
          for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // A stored host key is applied when it appears anywhere in the URL, and its values are
            // joined as "a=1; b=2;".
            if (bound.indexOf(key) != -1) {
              Vector values = (Vector) cookies.get(key);
              StringBuffer header = new StringBuffer();
              for (Enumeration ve = values.elements(); ve.hasMoreElements();) {
                if (header.length() != 0)
                  header.append(' ');
                header.append((String) ve.nextElement()).append(';');
              }
              conn.setRequestProperty("Cookie", header.toString());
            }
          }

          contentType = null;

          conn.setRequestMethod(ldrInst.method);
          if (ldrInst.method.equals("POST")) {
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            out = conn.openOutputStream();
            out.write(payload);
            bytesSent += payload.length;
            out.flush();
          }

          int status = conn.getResponseCode();
          // Any status other than 200 throws, which lands in the outer catch and becomes error.
          if (status != HttpConnection.HTTP_OK) {
            throw new IOException();
          }

          Object storedObj = cookies.get(conn.getHost());
          Vector cookieValues = null;
          if (storedObj != null)
            cookieValues = (Vector) storedObj;

          int headerIdx = 0;
          String key;
          // Header keys are read by index until one is null. Each Set-Cookie value keeps only the
          // part before the first ';', so "id=7; Path=/" stores "id=7". Values are appended, so a
          // repeated cookie is stored again rather than replaced.
          while ((key = conn.getHeaderFieldKey(headerIdx)) != null) {
            String lowerKey = key.toLowerCase();
            if (lowerKey.equals(cookieHeaderName)) {
              if (cookieValues == null)
                cookieValues = new Vector();
              String value = conn.getHeaderField(headerIdx);
              int semi = value.indexOf(';');
              if (semi != -1)
                value = value.substring(0, semi);
              cookieValues.addElement(value.trim());
            } else if (lowerKey.equals("content-type")) {
              contentType = conn.getHeaderField(headerIdx);
            }
            headerIdx++;
          }
          if (cookieValues != null)
            cookies.put(conn.getHost(), cookieValues);

          // The listener is ticked once the headers are processed and before the body is read.
          ldrInst.listener.onTick();

          if (ldrInst.method.equals("HEAD")) {
            // done, no body
          } else {
            in = conn.openInputStream();
            int contentLength = (int) conn.getLength();

            // Known length: one buffer of exactly that size is filled by repeated reads until it
            // is full; a stream that ends first is an error.
            if (contentLength > 0) {
              int totalSize = contentLength;
              byte[] buffer = new byte[totalSize];
              ldrInst.data = buffer;
              int br = 0;
              int total = 0;
              while (total != totalSize) {
                br = in.read(buffer, total, totalSize - total);
                if (br == -1)
                  throw new IOException();
                bytesRead += br;
                total += br;
              }
            } else {
              // With an unknown length, bytes are read one at a time into 1024-byte chunks and
              // then joined. For 2500 bytes, two full chunks are queued and 452 remain in the
              // current one, giving a 2500-byte result.
              int chunkSize = 1024;
              byte[] chunk = new byte[chunkSize];
              Vector chunks = new Vector();
              int pos = 0;
              int nb = 0;
              while ((nb = in.read()) != -1) {
                bytesRead++;
                chunk[pos++] = (byte) nb;
                if (pos >= chunk.length) {
                  chunks.addElement(chunk);
                  chunk = new byte[chunk.length];
                  pos = 0;
                }
              }
              if (pos != 0 || chunks.size() != 0) {
                byte[] result = new byte[chunks.size() * chunk.length + pos];
                ldrInst.data = result;
                int off = 0;
                while (!chunks.isEmpty()) {
                  System.arraycopy(chunks.firstElement(), 0, result, off, chunk.length);
                  off += chunk.length;
                  chunks.removeElement(chunks.firstElement());
                }
                System.arraycopy(chunk, 0, result, off, pos);
              }
            }
          }
        } catch (ClassCastException ce) {
          // A connection that is not an HttpConnection surfaces as IllegalArgumentException.
          throw new IllegalArgumentException();
        }
      } catch (Throwable ex) {
        // On any failure, the streams and the connection are closed before rethrowing to the outer
        // handlers.
        if (in != null)
          in.close();
        if (out != null)
          out.close();
        if (conn != null)
          conn.close();
        throw ex;
      }
      if (in != null)
        in.close();
      if (out != null)
        out.close();
      if (conn != null)
        conn.close();
      // A GET whose body was empty leaves data null and is reported as an error. HEAD never sets
      // data, so it is exempt.
      if (ldrInst.data == null && !ldrInst.method.equals("HEAD")) {
        ldrInst.error = new Exception("HTTP error. No data.");
      }
    } catch (ConnectionNotFoundException cnfe) {
      this.error = cnfe;
    } catch (Exception ex) {
      this.error = ex;
    } finally {
      // At most one follow-up thread starts: a WorkerThread when error is set, or an AsyncRunner
      // when data was read. A successful HEAD request starts neither.
      if (this.error != null)
        new WorkerThread(this).start();
      else if (this.data != null)
        new AsyncRunner(this).start();
      if (GameCanvas.instance != null) GameCanvas.instance.suppressPause = false;
    }
  }

  /**
   * Maps each byte to one char. Bytes 0 to 127 keep their value; other bytes take their unsigned
   * value plus a fixed offset, and two byte values get their own offsets.
   */
  public static String toText(byte[] arr) {
    char[] buf = new char[arr.length];
    for (int i = 0; i < buf.length; i++) {
      if (arr[i] >= 0 && arr[i] <= 127) {
        buf[i] = (char) arr[i];
      } else if (arr[i] == -88) {
        buf[i] = (char) ((0xFF & arr[i]) + 857);
      } else if (arr[i] == -72) {
        buf[i] = (char) ((0xFF & arr[i]) + 921);
      } else {
        buf[i] = (char) ((0xFF & arr[i]) + 848);
      }
    }
    return String.valueOf(buf);
  }

  /**
   * Percent-encodes in form style. Letters, digits and -_.!~*'() stay as they are, and a space
   * becomes '+'. Other characters are written as their UTF-8 bytes, each as '%' plus
   * Integer.toHexString passed with length 2 to MainMenu.padOrTrim. For example, 'é' (0xE9) yields
   * the byte values 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
   */
  public static String urlEncode(String s) {
    StringBuffer sb = new StringBuffer();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if ('A' <= c && c <= 'Z') {
        sb.append((char) c);
      } else if ('a' <= c && c <= 'z') {
        sb.append((char) c);
      } else if ('0' <= c && c <= '9') {
        sb.append((char) c);
      } else if (c == ' ') {
        sb.append('+');
      } else if (c == '-' || c == '_' || c == '.' || c == '!' ||
          c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
        sb.append((char) c);
      } else if (c <= 0x007f) {
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString((int) c), (byte) 2));
      } else if (c <= 0x07FF) {
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString(0xc0 | (c >> 6)), (byte) 2));
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString(0x80 | (c & 0x3F)), (byte) 2));
      } else {
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString(0xe0 | (c >> 12)), (byte) 2));
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString(0x80 | ((c >> 6) & 0x3F)), (byte) 2));
        sb.append('%');
        sb.append(MainMenu.padOrTrim(Integer.toHexString(0x80 | (c & 0x3F)), (byte) 2));
      }
    }
    return sb.toString();
  }

  /**
   * Static accessors that let other classes read a loader's listener and its downloaded bytes.
   */
  static HttpListener getListener(HttpLoader h) {
    return h.listener;
  }

  static byte[] getData(HttpLoader h) {
    return h.data;
  }
}
