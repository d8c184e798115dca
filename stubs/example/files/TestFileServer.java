/*
 * Stand-in for the download server at https://files.example, which can't be reached here: a local
 * HTTP server on 127.0.0.1 that serves /images/testFile.csv, and the JVM-wide routing that sends
 * https://files.example/... requests to it, so that the app's URL and download code stay as they
 * are. The caller decides how many bytes of the file go out, and when the file ends.
 */
package example.files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class TestFileServer {
    /** JVM-wide setting that points the routing at this machine's server; set once per JVM. */
    private static final String PORT = "files.example.port";
    private static final byte[] ROW = "CID,LAC/TAC,PSC,-85,51.500000,-0.120000,5.00\n"
            .getBytes(StandardCharsets.US_ASCII);

    private final HttpServer server;
    private final int status;
    private final BlockingQueue<Integer> sends = new LinkedBlockingQueue<>();

    /** Serves the test file with the given HTTP status (200, or an error such as 404). */
    public TestFileServer(int status) throws IOException {
        this.status = status;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/images/testFile.csv", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        route(server.getAddress().getPort());
    }

    /** Lets that many more bytes of the file go out, in one write. */
    public void send(int bytes) {
        sends.add(bytes);
    }

    /** Ends the file: the download reaches its end once it has read what was sent. */
    public void end() {
        sends.add(-1);
    }

    /** Ends the file, and stops the server. */
    public void stop() {
        end();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = 0;
            for (int bytes = sends.take(); bytes >= 0; bytes = sends.take()) {
                byte[] data = new byte[bytes];
                for (int i = 0; i < bytes; i++, sent++) {
                    data[i] = ROW[sent % ROW.length];
                }
                out.write(data);
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized void route(int port) throws IOException {
        if (System.getProperty(PORT) == null) {
            // Made before the factory is set, so it keeps the JDK's own https handler for the
            // other hosts.
            URL https = new URL("https://files.example/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"files.example".equals(url.getHost())) {
                        return new URL(https, url.toString()).openConnection();
                    }
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile())
                            .openConnection();
                }
            });
        }
        System.setProperty(PORT, Integer.toString(port));
    }
}
