// Stand-in for the Apps Script endpoint that serves the question bank, which can't be had here: it
// serves one JSON file from disk, read anew for each request, on a loopback port.
package app.radian.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class QuestionBankServer implements AutoCloseable {
  private final HttpServer server;

  public QuestionBankServer(Path file) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  public String url() {
    // Plain loopback http answered directly; a real Apps Script /exec URL is https and first
    // redirects.
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/exec";
  }

  @Override public void close() {
    server.stop(0);
  }
}
