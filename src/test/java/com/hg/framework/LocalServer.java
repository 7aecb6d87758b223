package com.hg.framework;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/** An HTTP server on 127.0.0.1, on a free port, for the tests of the jobs that fetch URLs. */
public final class LocalServer {

  /** A status and a body to answer with. */
  public record Reply(int status, byte[] body) {
  }

  private final HttpServer server;
  /** http://127.0.0.1:port, with no slash at the end. */
  public final String base;

  /** answer gives the reply to each request, or null for a 404. */
  public LocalServer(Function<URI, Reply> answer) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Reply reply = answer.apply(exchange.getRequestURI());
      if (reply == null) {
        reply = new Reply(404, "not here".getBytes(StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(reply.status(), reply.body().length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body());
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

}
