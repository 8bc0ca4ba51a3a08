package com.jalvedex.server;

import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game server: on 127.0.0.1, it answers GET and POST for a path with the file at
 * that path under its folder, and 404 otherwise. Port 0 takes a free port. The folder
 * stubs/server holds what the start serves.
 */
public class GameServer {

  public final HttpServer server;

  public GameServer(final File folder, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      IOUtils.dataFromStream(exchange.getRequestBody());
      File file = new File(folder, exchange.getRequestURI().getPath());
      byte[] data = file.isFile() ? IOUtils.dataFromFile(file) : null;
      if (data == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(data);
        }
      }
      exchange.close();
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }
}
