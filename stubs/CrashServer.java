/*
 * Accepts envelopes on loopback, checking path, method, key, content type and first body line in
 * that order, and saves each accepted body to a new DIR file; unlike Sentry, it answers success
 * with no body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for the crash-report server that CrashUpload posts envelopes to; not that server.
 *  Run: java stubs/CrashServer.java PORT KEY DIR. Listens on loopback only, takes
 *  POST [path]/api/PROJECT/envelope/ whose X-Sentry-Auth carries sentry_key=KEY, whose Content-Type
 *  is application/x-sentry-envelope and whose body starts with a JSON header line, stores each such
 *  body as a new file in DIR and answers 200; prints one line a request. */
public class CrashServer {
  public static void main(String[] args) throws IOException {
    if (args.length != 3) { System.err.println("usage: java stubs/CrashServer.java PORT KEY DIR"); System.exit(2); }
    String key = args[1];
    Path dir = Files.createDirectories(Path.of(args[2]));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", x -> {
      byte[] body = x.getRequestBody().readAllBytes();
      int code = answer(x, key, body);
      String stored = "";
      if (code == 200) {
        Path f = Files.write(Files.createTempFile(dir, "crash-", ".envelope"), body);
        stored = " stored " + f.getFileName();
      }
      System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " " + body.length + " bytes: " + code + stored);
      x.sendResponseHeaders(code, -1);
      x.close();
    });
    server.start();
    System.out.println("crash server on " + server.getAddress() + ", storing in " + dir);
  }

  static int answer(HttpExchange x, String key, byte[] body) {
    if (!x.getRequestURI().getPath().matches("(/.*)?/api/[^/]+/envelope/")) return 404;
    if (!x.getRequestMethod().equals("POST")) return 405;
    String auth = x.getRequestHeaders().getFirst("X-Sentry-Auth");
    if (auth == null || !(" " + auth + ",").matches(".*[ ,]sentry_key=" + java.util.regex.Pattern.quote(key) + ",.*")) return 401;
    if (!"application/x-sentry-envelope".equals(x.getRequestHeaders().getFirst("Content-Type"))) return 415;
    String head = new String(body, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
    if (!head.startsWith("{") || !head.endsWith("}")) return 400;
    return 200;
  }
}
