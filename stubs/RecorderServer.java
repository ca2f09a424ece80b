// Stand-in for the recorder server that UploadWorker uploads visits to: the real server is not part
// of this repository and can't be had here. It answers the five calls UploadWorker makes, keeps
// each piece as the bytes it received under <folder>/<visit id>/, and listens on 127.0.0.1 only.
// Run it with the JDK alone:  java stubs/RecorderServer.java <port> <token> <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecorderServer {
  private static final Pattern ROUTE =
      Pattern.compile("/api/visit/(?:start|([A-Za-z0-9-]+)/(status|finish|segment/(\\d+)))");
  private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([A-Za-z0-9-]+)\"");
  private static final Pattern COUNT = Pattern.compile("\"count\"\\s*:\\s*(\\d+)");

  private final HttpServer http;
  private final String token;
  private final Path folder;

  public RecorderServer(int port, String token, Path folder) throws IOException {
    this.token = token;
    this.folder = folder;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/visit/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    RecorderServer server = new RecorderServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    System.out.println("Recorder server stand-in at http://127.0.0.1:" + server.port()
        + ", keeping visits in " + args[2]);
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  /** The pieces held for a visit: piece number to the SHA-256 of its bytes. */
  public TreeMap<Integer, String> pieces(String id) throws Exception {
    TreeMap<Integer, String> held = new TreeMap<>();
    Path dir = folder.resolve(id);
    if (!Files.isDirectory(dir)) return held;
    try (var files = Files.list(dir)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        String name = f.getFileName().toString();
        if (name.matches("\\d+\\.aac"))
          held.put(Integer.parseInt(name.replace(".aac", "")), sha256(Files.readAllBytes(f)));
      }
    }
    return held;
  }

  private void handle(HttpExchange x) throws IOException {
    try (x) {
      if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
        send(x, 401, "{\"error\":\"not logged in\"}");
        return;
      }
      Matcher route = ROUTE.matcher(x.getRequestURI().getPath());
      String method = x.getRequestMethod();
      byte[] body = x.getRequestBody().readAllBytes();
      String text = new String(body, StandardCharsets.UTF_8);
      if (!route.matches()) {
        send(x, 404, "{\"error\":\"no such call\"}");
      } else if (route.group(1) == null && method.equals("POST")) {
        Matcher id = ID.matcher(text);
        if (!id.find()) { send(x, 400, "{\"error\":\"no visit id\"}"); return; }
        Files.createDirectories(folder.resolve(id.group(1)));
        Files.write(folder.resolve(id.group(1)).resolve("start.json"), body);
        send(x, 200, "{}");
      } else if ("status".equals(route.group(2)) && method.equals("GET")) {
        List<String> received = new ArrayList<>();
        pieces(route.group(1)).forEach((n, sha) ->
            received.add("{\"n\":" + n + ",\"sha256\":\"" + sha + "\"}"));
        send(x, 200, "{\"received\":[" + String.join(",", received) + "]}");
      } else if (route.group(3) != null && method.equals("PUT")) {
        Path dir = Files.createDirectories(folder.resolve(route.group(1)));
        Files.write(dir.resolve(Integer.parseInt(route.group(3)) + ".aac"), body);
        send(x, 200, "{\"sha256\":\"" + sha256(body) + "\"}");
      } else if ("finish".equals(route.group(2)) && method.equals("POST")) {
        Matcher count = COUNT.matcher(text);
        int n = count.find() ? Integer.parseInt(count.group(1)) : 0;
        TreeMap<Integer, String> held = pieces(route.group(1));
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < n; i++) if (!held.containsKey(i)) missing.add(String.valueOf(i));
        if (!missing.isEmpty()) {
          send(x, 409, "{\"missing\":[" + String.join(",", missing) + "]}");
          return;
        }
        Path dir = Files.createDirectories(folder.resolve(route.group(1)));
        Files.write(dir.resolve("finish.json"), body);
        send(x, 200, "{}");
      } else {
        send(x, 405, "{\"error\":\"wrong method\"}");
      }
    } catch (Exception e) {
      send(x, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  private static void send(HttpExchange x, int code, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
  }

  static String sha256(byte[] b) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", v));
    return hex.toString();
  }
}
