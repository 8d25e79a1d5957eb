package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, not the real services: a small replacement for the QQ service and its sign server,
 * which can't be reached from here.
 *
 * <p>The QQ service listens on a TCP port for JSON lines {cmd, seq, body, sign}, and refuses any
 * packet whose sign is not the sign server's HMAC of "cmd\nseq\nbody". It answers {seq, ret, body}
 * and pushes {cmd: push.msg | push.kick, body}. Accounts and groups come from stub-data.json.
 *
 * <p>The HTTP port serves the sign server (GET /sign/appinfo, POST /sign) and what a phone or
 * another user would do: GET /qr/CODE?uin=N scans and confirms a code as account N;
 * POST /send?from=N&group=G (or &to=M) posts its body as a text message; POST /kick?uin=N&reason=R
 * kicks an online account.
 */
public class StubServer {

  private static final long QR_EXPIRY_MS = 120_000;

  private final Map<Long, JSONObject> accounts = new HashMap<>();
  public final Map<Long, JSONObject> groups = new HashMap<>();
  /** code -> 0 while waiting, the account once confirmed */
  private final Map<String, Long> qrCodes = new ConcurrentHashMap<>();
  private final Map<String, Long> qrIssued = new ConcurrentHashMap<>();
  private final Map<Long, String> tokens = new ConcurrentHashMap<>();
  private final Map<Long, Connection> online = new ConcurrentHashMap<>();
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  public final AtomicInteger uploads = new AtomicInteger();
  private final AtomicInteger messageSeq = new AtomicInteger();
  private final byte[] signKey = new byte[32];
  private final ServerSocket service;
  private final HttpServer http;

  public static void main(String[] args) throws IOException {
    StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8100, args.length > 1 ? Integer.parseInt(args[1]) : 8101);
    System.out.println("QQ service stand-in on port " + stub.servicePort() + ", sign server on http://localhost:" + stub.httpPort() + "/sign");
  }

  public static StubServer start(int servicePort, int httpPort) throws IOException {
    return new StubServer(servicePort, httpPort);
  }

  private StubServer(int servicePort, int httpPort) throws IOException {
    new SecureRandom().nextBytes(signKey);
    JSONObject data = JSON.parseObject(new String(getClass().getResourceAsStream("/stub-data.json").readAllBytes(), StandardCharsets.UTF_8));
    for (JSONObject account : data.getJSONArray("accounts").toJavaList(JSONObject.class)) {
      account.put("uid", "u_" + account.getLong("uin"));
      accounts.put(account.getLong("uin"), account);
    }
    for (JSONObject group : data.getJSONArray("groups").toJavaList(JSONObject.class)) {
      groups.put(group.getLong("groupUin"), group);
    }
    service = new ServerSocket(servicePort);
    http = HttpServer.create(new InetSocketAddress(httpPort), 0);
    http.createContext("/", this::http);
    http.start();
    new Thread(() -> {
      while (!service.isClosed()) {
        try {
          Socket socket = service.accept();
          new Thread(() -> serve(new Connection(socket))).start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    }).start();
  }

  public int servicePort() {
    return service.getLocalPort();
  }

  public int httpPort() {
    return http.getAddress().getPort();
  }

  public void stop() throws IOException {
    http.stop(0);
    service.close();
    for (Connection connection : online.values()) {
      connection.socket.close();
    }
  }

  private class Connection {
    final Socket socket;
    final BufferedWriter out;
    long uin;

    Connection(Socket socket) {
      this.socket = socket;
      try {
        this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    synchronized void send(JSONObject packet) {
      try {
        out.write(packet.toJSONString());
        out.newLine();
        out.flush();
      } catch (IOException e) {
        System.out.println("send to " + uin + " failed: " + e);
      }
    }

    void push(String cmd, JSONObject body) {
      send(new JSONObject().fluentPut("cmd", cmd).fluentPut("body", body));
    }
  }

  private void serve(Connection connection) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        JSONObject packet = JSON.parseObject(line);
        String cmd = packet.getString("cmd");
        JSONObject reply = new JSONObject().fluentPut("seq", packet.getInteger("seq"));
        try {
          if (!sign(cmd + "\n" + packet.getInteger("seq") + "\n" + packet.getString("body")).equals(packet.getString("sign"))) {
            throw new IllegalStateException("bad signature");
          }
          reply.put("body", handle(connection, cmd, JSON.parseObject(packet.getString("body"))));
          reply.put("ret", 0);
        } catch (RuntimeException e) {
          reply.put("ret", -1);
          reply.put("msg", e.getMessage());
        }
        if ("logout".equals(cmd)) {
          break;
        }
        connection.send(reply);
      }
    } catch (IOException e) {
      // connection lost
    } finally {
      online.remove(connection.uin, connection);
      try {
        connection.socket.close();
      } catch (IOException ignored) {
        // already closed
      }
    }
  }

  private JSONObject handle(Connection connection, String cmd, JSONObject body) {
    JSONObject result = new JSONObject();
    if (cmd.startsWith("login.")) {
      if (!"login.qr.query".equals(cmd) && body.getJSONObject("appInfo") == null) {
        throw new IllegalStateException("no app info");
      }
    } else if (connection.uin == 0 && !"logout".equals(cmd)) {
      throw new IllegalStateException("not logged in");
    }
    switch (cmd) {
      case "login.qr.fetch" -> {
        String code = UUID.randomUUID().toString().replace("-", "");
        qrCodes.put(code, 0L);
        qrIssued.put(code, System.currentTimeMillis());
        String url = "http://localhost:" + httpPort() + "/qr/" + code;
        System.out.println("QR code issued: " + url);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
          MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        result.fluentPut("code", code).fluentPut("url", url).put("png", Base64.getEncoder().encodeToString(png.toByteArray()));
      }
      case "login.qr.query" -> {
        String code = body.getString("code");
        Long uin = qrCodes.get(code);
        if (uin == null || System.currentTimeMillis() - qrIssued.get(code) > QR_EXPIRY_MS) {
          qrCodes.remove(code);
          qrIssued.remove(code);
          result.put("state", "expired");
        } else if (uin == 0) {
          result.put("state", "wait");
        } else {
          qrCodes.remove(code);
          qrIssued.remove(code);
          String token = tokens.computeIfAbsent(uin, key -> UUID.randomUUID().toString());
          goOnline(connection, uin);
          result.fluentPut("state", "confirmed").fluentPut("uin", uin).fluentPut("uid", accounts.get(uin).get("uid")).put("token", token);
        }
      }
      case "login.token" -> {
        long uin = body.getLongValue("uin");
        if (!body.getString("token").equals(tokens.get(uin))) {
          throw new IllegalStateException("invalid token");
        }
        goOnline(connection, uin);
      }
      case "logout" -> online.remove(connection.uin, connection);
      case "group.list" -> {
        JSONArray list = new JSONArray();
        for (JSONObject group : groups.values()) {
          List<Long> members = group.getJSONArray("members").toJavaList(Long.class);
          if (members.contains(connection.uin)) {
            list.add(new JSONObject().fluentPut("groupUin", group.get("groupUin")).fluentPut("groupName", group.get("groupName")).fluentPut("memberCount", members.size()));
          }
        }
        result.put("groups", list);
      }
      case "group.members" -> {
        JSONArray list = new JSONArray();
        for (Long member : members(connection.uin, body.getLongValue("groupUin"))) {
          list.add(accounts.get(member));
        }
        result.put("members", list);
      }
      case "img.upload" -> {
        byte[] bytes = Base64.getDecoder().decode(body.getString("data"));
        if (!md5(bytes).equals(body.getString("md5"))) {
          throw new IllegalStateException("md5 does not match");
        }
        String fileId = "img" + uploads.incrementAndGet();
        images.put(fileId, bytes);
        result.fluentPut("fileId", fileId).put("expire", 300);
      }
      case "msg.group.send" -> {
        JSONArray entities = body.getJSONArray("entities");
        for (JSONObject entity : entities.toJavaList(JSONObject.class)) {
          if ("image".equals(entity.getString("type")) && !images.containsKey(entity.getString("fileId"))) {
            throw new IllegalStateException("image not uploaded");
          }
        }
        result.put("seq", pushGroup(connection.uin, body.getLongValue("groupUin"), entities));
      }
      default -> throw new IllegalStateException("unknown command " + cmd);
    }
    return result;
  }

  private void goOnline(Connection connection, long uin) {
    if (!accounts.containsKey(uin)) {
      throw new IllegalStateException("unknown account " + uin);
    }
    connection.uin = uin;
    online.put(uin, connection);
  }

  /** The group's members, when uin is one of them. */
  private List<Long> members(long uin, long groupUin) {
    JSONObject group = groups.get(groupUin);
    List<Long> members = group == null ? List.of() : group.getJSONArray("members").toJavaList(Long.class);
    if (!members.contains(uin)) {
      throw new IllegalStateException(uin + " is not in group " + groupUin);
    }
    return members;
  }

  /** Pushes a message to every online member of the group, the sender included. */
  private int pushGroup(long from, long groupUin, JSONArray entities) {
    List<Long> members = members(from, groupUin);
    int seq = messageSeq.incrementAndGet();
    JSONObject message = new JSONObject().fluentPut("seq", seq).fluentPut("group", groupUin).fluentPut("sender", accounts.get(from)).fluentPut("entities", entities);
    for (Long member : members) {
      Connection connection = online.get(member);
      if (connection != null) {
        connection.push("push.msg", message);
      }
    }
    return seq;
  }

  private void http(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    String answer;
    try {
      if (path.equals("/sign/appinfo")) {
        answer = new JSONObject().fluentPut("os", "Linux").fluentPut("appId", 1600001615).fluentPut("version", "3.2.10-25765").toJSONString();
      } else if (path.equals("/sign")) {
        answer = sign(body);
      } else if (path.startsWith("/qr/")) {
        String code = path.substring(4);
        long uin = Long.parseLong(query.get("uin"));
        if (!qrCodes.containsKey(code) || !accounts.containsKey(uin)) {
          throw new IllegalStateException("no such code or account");
        }
        qrCodes.put(code, uin);
        answer = "confirmed as " + uin;
      } else if (path.equals("/send")) {
        long from = Long.parseLong(query.get("from"));
        JSONArray entities = new JSONArray();
        entities.add(new JSONObject().fluentPut("type", "text").fluentPut("text", body));
        if (query.containsKey("group")) {
          answer = "seq " + pushGroup(from, Long.parseLong(query.get("group")), entities);
        } else {
          int seq = messageSeq.incrementAndGet();
          Connection to = online.get(Long.parseLong(query.get("to")));
          if (to == null) {
            throw new IllegalStateException("not online");
          }
          to.push("push.msg", new JSONObject().fluentPut("seq", seq).fluentPut("sender", accounts.get(from)).fluentPut("entities", entities));
          answer = "seq " + seq;
        }
      } else if (path.equals("/kick")) {
        Connection connection = online.remove(Long.parseLong(query.get("uin")));
        if (connection == null) {
          throw new IllegalStateException("not online");
        }
        connection.push("push.kick", new JSONObject().fluentPut("errorMessage", query.get("reason")));
        connection.socket.close();
        answer = "kicked";
      } else {
        status = 404;
        answer = "not found";
      }
    } catch (RuntimeException e) {
      status = 400;
      answer = String.valueOf(e.getMessage());
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String sign(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String md5(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
