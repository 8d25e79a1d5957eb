/*
 * Integration tests that start the Spring server on a random port against StubServer, which
 * answers as the QQ service and, on its HTTP port, as the sign server and test-control endpoints.
 * A WebSocket listener opened by the first login records every push in PUSHED, and the helpers
 * poll that list. login runs the whole QR flow: fetch the code image, read the URL out of it, open
 * that URL with a uin as the phone would, then wait for that account's loginStatus push. The stub,
 * the temp base directory and PUSHED are shared by every test in the class.
 */
package com.ck.qqkotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.BotServer;
import com.ck.qqkotlin.server.env.MyStringEncryptor;
import com.ck.qqkotlin.server.ws.WSServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stub.StubServer;

/**
 * The server on a random port, its library talking to the stand-in of the QQ service, which the
 * tests start and drive as a phone or another user would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "test.secret=ENC(wh6AR/flxkq+1SrjOAqg5UPyt8cf8qbZLNfbmZe393E=)")
class QQKotlinApplicationTests {

  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Every text frame from the shared listener, in arrival order; a concurrent list because the
   * WebSocket thread appends while tests read.
   */
  private static final List<String> PUSHED = new CopyOnWriteArrayList<>();
  /**
   * Static and reassignable because lostConnectionGivesLogoutOnCheck stops it and starts a new one
   * on the same ports.
   */
  private static StubServer stub;
  private static Path basePath;
  private static WebSocket listener;

  @LocalServerPort
  private int port;

  @Resource
  private BotServer botServer;

  @Resource
  private Environment environment;

  /**
   * Port 0 lets the stub take free ports; qq.service is set here, before the Spring context loads,
   * so the server's first connection reaches the stub.
   */
  @BeforeAll
  static void startStub() throws Exception {
    stub = StubServer.start(0, 0);
    System.setProperty("qq.service", "localhost:" + stub.servicePort());
    basePath = Files.createTempDirectory("bots");
  }

  /**
   * Registered as suppliers, so basePath and the sign URL are read when Spring resolves the
   * properties, after startStub has set them.
   */
  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) {
    registry.add("system.basePath", () -> basePath.toString());
    registry.add("system.signApiUrl", QQKotlinApplicationTests::signApiUrl);
  }

  private static String signApiUrl() {
    return "http://localhost:" + stub.httpPort() + "/sign";
  }

  @Test
  void qrCodeLoginSavesKeystoreAndPushesLoginStatus() throws Exception {
    // The loginStatus push carries the agentId passed to getQrcode, and the keystore is saved
    // under basePath/<uin>/keystore.json.
    JSONObject data = login(10001, 7).getJSONObject("data");
    assertTrue(data.getBooleanValue("status"));
    assertEquals(7, data.getIntValue("agentId"));
    assertTrue(Files.exists(basePath.resolve("10001/keystore.json")));
    assertTrue(onlineList().contains(10001L));
  }

  /**
   * Starts a second server in its own JVM on a copy of a saved keystore, expecting the account to
   * come back online at start-up and killServer to end the process.
   */
  @Test
  void restartLogsSavedAccountsInByTokenAndKillServerEndsIt() throws Exception {
    login(10001, 1);
    Path restartBase = Files.createTempDirectory("restart");
    Files.createDirectories(restartBase.resolve("10001"));
    Files.copy(basePath.resolve("10001/keystore.json"), restartBase.resolve("10001/keystore.json"));
    int serverPort;
    // Binding port 0 and closing the socket yields a free port for the child to use.
    try (ServerSocket socket = new ServerSocket(0)) {
      serverPort = socket.getLocalPort();
    }
    File out = restartBase.resolve("out.log").toFile();
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Dqq.service=localhost:" + stub.servicePort(), "-Dsun.stdout.encoding=UTF-8",
        "-cp", System.getProperty("java.class.path"), QQKotlinApplication.class.getName(),
        "--server.port=" + serverPort, "--system.basePath=" + restartBase, "--system.signApiUrl=" + signApiUrl())
        .redirectErrorStream(true).redirectOutput(out).start();
    try {
      // Polls the child's log every 200 ms for up to 60 seconds until the expected text appears.
      await(() -> Files.readString(out.toPath(), StandardCharsets.UTF_8).contains("启动成功"), 60);
      String base = "http://localhost:" + serverPort;
      assertTrue(JSON.parseObject(http(base + "/api/getOnlineList", null)).getJSONArray("data").toJavaList(Long.class).contains(10001L));
      assertEquals(200, JSON.parseObject(http(base + "/api/killServer", null)).getIntValue("code"));
      assertTrue(process.waitFor(15, TimeUnit.SECONDS));
    } finally {
      // Kills the child even when an assertion fails, so no server outlives the test.
      process.destroyForcibly();
    }
  }

  @Test
  void reLoginByTokenAndFailedReLoginRemovesFolder() throws Exception {
    login(10002, 2);
    assertEquals(200, api("/api/reLogin?qq=10002").getIntValue("code"));
    assertTrue(onlineList().contains(10002L));

    Path keystore = basePath.resolve("10002/keystore.json");
    // Replaces the saved token's value ("token":"abc" becomes "token":"forged"), so the next
    // reLogin is expected to fail with 500, remove the folder and drop the account.
    Files.writeString(keystore, Files.readString(keystore).replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"forged\""));
    assertEquals(500, api("/api/reLogin?qq=10002").getIntValue("code"));
    assertFalse(Files.exists(basePath.resolve("10002")));
    assertFalse(onlineList().contains(10002L));

    assertEquals(500, api("/api/reLogin?qq=10099").getIntValue("code"));
    assertFalse(Files.exists(basePath.resolve("10099")));
  }

  @Test
  void removeBotDeletesFolderAndLogsOut() throws Exception {
    login(10002, 2);
    assertEquals(200, api("/api/removeBot?qq=10002").getIntValue("code"));
    assertFalse(Files.exists(basePath.resolve("10002")));
    assertFalse(onlineList().contains(10002L));
  }

  @Test
  void groupAndMemberListsAndTheMinutelyRefresh() throws Exception {
    login(10003, 3);
    // Account 10003 is expected in groups 20001 and 20002; both lists are sorted so the server's
    // order does not matter.
    assertEquals(List.of(20001L, 20002L), groupUins());
    assertEquals(List.of(10001L, 10003L), api("/api/getMemberList?qq=10003&groupId=20002").getJSONArray("data")
        .stream().map(member -> ((JSONObject) member).getLong("uin")).sorted().toList());
    // 1001 is BOT_NOT_LOG_IN, expected for an account that never logged in.
    assertEquals(1001, api("/api/getGroupList?qq=10099").getIntValue("code"));

    // The first assertion expects the old list until refreshGroup runs; finally removes the added
    // group so other tests see the original set.
    stub.groups.put(20003L, JSON.parseObject("{\"groupUin\":20003,\"groupName\":\"New\",\"members\":[10003]}"));
    try {
      assertEquals(2, groupUins().size());
      botServer.refreshGroup();
      assertEquals(List.of(20001L, 20002L, 20003L), groupUins());
    } finally {
      stub.groups.remove(20003L);
    }
  }

  @Test
  void sendGroupMessageReachesMembersAndUploadsAnImageOnce() throws Exception {
    login(10004, 4);
    login(10005, 5);
    // A text message mentioning 10005 should be pushed to 10005 with the group and the sender.
    assertEquals(200, send("{\"qq\":10004,\"groupId\":20001,\"msgType\":1,\"msgContent\":\"hi all\",\"atQq\":10005}"));
    JSONObject data = awaitPush(0, push -> push.getLongValue("qq") == 10005 && "hi all".equals(push.getJSONObject("data").getString("msgContent")))
        .getJSONObject("data");
    assertEquals(20001L, data.getLongValue("fromGroup"));
    assertEquals(10004L, data.getJSONObject("contact").getLongValue("uin"));
    // Waits half a second so any copy pushed to the sender itself would have arrived before the
    // check.
    Thread.sleep(500);
    assertTrue(PUSHED.stream().noneMatch(push -> push.contains("hi all") && JSON.parseObject(push).getLongValue("qq") == 10004));

    // nanoTime makes the bytes new on each run, so no earlier upload can match them.
    String image = Base64.getEncoder().encodeToString(("image " + System.nanoTime()).getBytes());
    int uploads = stub.uploads.get();
    for (int i = 0; i < 2; i++) {
      assertEquals(200, send("{\"qq\":10004,\"groupId\":20001,\"msgType\":2,\"msgContent\":\"" + image + "\"}"));
    }
    // Two sends of the same image are expected to upload it only once.
    assertEquals(uploads + 1, stub.uploads.get());

    // msgType 3 and a group that 10004 is not in give 500; a bot that is not logged in gives 1001.
    assertEquals(500, send("{\"qq\":10004,\"groupId\":20001,\"msgType\":3,\"msgContent\":\"x\"}"));
    assertEquals(500, send("{\"qq\":10004,\"groupId\":20002,\"msgType\":1,\"msgContent\":\"not a member\"}"));
    assertEquals(1001, send("{\"qq\":10099,\"groupId\":20001,\"msgType\":1,\"msgContent\":\"x\"}"));
  }

  @Test
  void groupMessageFromAnotherUserIsPushedAndPrivateOneIsNot() throws Exception {
    login(10005, 5);
    // Stub endpoints inject messages from 10003: one private to 10005, one to group 20001.
    http("http://localhost:" + stub.httpPort() + "/send?from=10003&to=10005", "private words");
    http("http://localhost:" + stub.httpPort() + "/send?from=10003&group=20001", "group words");
    JSONObject data = awaitPush(0, push -> push.getLongValue("qq") == 10005 && "group words".equals(push.getJSONObject("data").getString("msgContent")))
        .getJSONObject("data");
    assertEquals(10003L, data.getJSONObject("contact").getLongValue("uin"));
    assertTrue(data.getIntValue("msgId") > 0);
    assertTrue(PUSHED.stream().noneMatch(push -> push.contains("private words")));
  }

  @Test
  void kickClearsCacheAndPushesLogoutWithReason() throws Exception {
    login(10006, 6);
    // The stub kicks 10006 with the reason elsewhere; the logout push must carry it as
    // errorMessage, and the folder and online entry must go.
    http("http://localhost:" + stub.httpPort() + "/kick?uin=10006&reason=elsewhere", "");
    JSONObject notice = awaitPush(0, push -> "logout".equals(push.getString("cmdName")) && push.getLongValue("qq") == 10006);
    assertEquals("elsewhere", notice.getJSONObject("data").getString("errorMessage"));
    assertFalse(Files.exists(basePath.resolve("10006")));
    assertFalse(onlineList().contains(10006L));
  }

  @Test
  void lostConnectionGivesLogoutOnCheck() throws Exception {
    login(10007, 7);
    int servicePort = stub.servicePort();
    int httpPort = stub.httpPort();
    // Stopping the stub drops the bot's connection; each poll calls checkLoginState until a logout
    // with empty data for 10007 is pushed.
    stub.stop();
    try {
      await(() -> {
        botServer.checkLoginState();
        return PUSHED.contains("{\"cmdName\":\"logout\",\"data\":{},\"qq\":10007}");
      }, 20);
    } finally {
      // Restarted on the same ports so qq.service and the sign URL still point at it for later
      // tests.
      stub = StubServer.start(servicePort, httpPort);
    }
  }

  @Test
  void webSocketGetsOnlineListAndEcho() throws Exception {
    List<String> received = new CopyOnWriteArrayList<>();
    // The first frame is expected to be onlineList, and any text sent should be echoed back.
    WebSocket socket = listen(received);
    await(() -> !received.isEmpty(), 10);
    assertEquals("onlineList", JSON.parseObject(received.get(0)).getString("cmdName"));
    socket.sendText("echo me", true);
    await(() -> received.contains("echo me"), 10);

    // A client that disconnects during a broadcast leaves the later clients served.
    WSServer wsServer = new WSServer();
    Session leaving = mock(Session.class, RETURNS_DEEP_STUBS);
    Session staying = mock(Session.class, RETURNS_DEEP_STUBS);
    wsServer.onOpen(leaving, null);
    wsServer.onOpen(staying, null);
    RemoteEndpoint.Basic leavingRemote = leaving.getBasicRemote();
    // The leaving client closes itself from inside its own send, changing the session set in the
    // middle of pushMessage.
    doAnswer(call -> {
      wsServer.onClose(leaving, null);
      return null;
    }).when(leavingRemote).sendText("broadcast");
    wsServer.pushMessage("broadcast");
    verify(staying.getBasicRemote()).sendText("broadcast");
    wsServer.onClose(staying, null);
  }

  @Test
  void onlineListBurstIsBlockedByFlowRule() throws Exception {
    List<Integer> codes = new CopyOnWriteArrayList<>();
    // Forty calls in a row are expected to trip the rate limit at least once.
    for (int i = 0; i < 40; i++) {
      codes.add(api("/api/getOnlineList").getIntValue("code"));
    }
    assertTrue(codes.contains(429));
    Thread.sleep(1000);
  }

  @Test
  void encryptAndConfiguredEncValues() throws Exception {
    MyStringEncryptor encryptor = new MyStringEncryptor("test-password");
    String encrypted = http("http://localhost:" + port + "/encrypt?text=abc", null);
    // The reply wraps ciphertext as ENC(...); substring(4, length - 1) strips the four-character
    // prefix and the closing parenthesis, so ENC(xyz) gives xyz.
    assertTrue(encrypted.startsWith("ENC(") && encrypted.endsWith(")"));
    assertEquals("abc", encryptor.decrypt(encrypted.substring(4, encrypted.length() - 1)));
    assertEquals("decrypted-secret", environment.getProperty("test.secret"));

    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      MyStringEncryptor.main(new String[0]);
    } finally {
      System.setOut(console);
    }
    String line = printed.toString().trim();
    assertEquals("Hello World!", encryptor.decrypt(line.substring(4, line.length() - 1)));
  }

  private JSONObject login(long uin, int agentId) throws Exception {
    if (listener == null) {
      // The listener opens on first use, so every later push lands in PUSHED.
      listener = listen(PUSHED);
    }
    String image = api("/api/getQrcode?agentId=" + agentId).getJSONObject("data").getString("imgBase64");
    // PURE_BARCODE tells the reader the image holds only the code, so it need not search for it.
    String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
        ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)))))),
        Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    // Pushes already recorded are skipped, so an earlier login of the same uin cannot satisfy the
    // wait.
    int pushed = PUSHED.size();
    // Opening the code's URL with the uin acts as the phone confirming the login for that account.
    http(url + "?uin=" + uin, null);
    return awaitPush(pushed, push -> "loginStatus".equals(push.getString("cmdName")) && push.getLongValue("qq") == uin);
  }

  private WebSocket listen(List<String> into) {
    return HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/ws"), new WebSocket.Listener() {
      @Override
      public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
        into.add(text.toString());
        // Asks for the next frame; without it the WebSocket delivers no more messages.
        socket.request(1);
        return null;
      }
    }).join();
  }

  private List<Long> onlineList() throws Exception {
    return api("/api/getOnlineList").getJSONArray("data").toJavaList(Long.class);
  }

  private List<Long> groupUins() throws Exception {
    return api("/api/getGroupList?qq=10003").getJSONArray("data").stream()
        .map(group -> ((JSONObject) group).getLong("groupUin")).sorted().toList();
  }

  private int send(String params) throws Exception {
    return JSON.parseObject(http("http://localhost:" + port + "/api/sendGroupMessage", params)).getIntValue("code");
  }

  private JSONObject api(String path) throws Exception {
    return JSON.parseObject(http("http://localhost:" + port + path, null));
  }

  private static String http(String url, String jsonBody) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (jsonBody != null) {
      request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(jsonBody));
    }
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  private static JSONObject awaitPush(int from, Predicate<JSONObject> match) throws Exception {
    JSONObject[] found = new JSONObject[1];
    await(() -> {
      // Scans only pushes from index from onward, skipping frames that are not JSON objects, such
      // as echoes.
      for (String push : PUSHED.subList(from, PUSHED.size())) {
        if (push.startsWith("{") && match.test(JSON.parseObject(push))) {
          found[0] = JSON.parseObject(push);
          return true;
        }
      }
      return false;
    }, 20);
    return found[0];
  }

  private interface Check {
    boolean done() throws Exception;
  }

  private static void await(Check check, int seconds) throws Exception {
    // With seconds 20, the deadline is 20,000 ms ahead; the check runs every 200 ms and fails the
    // test once past it.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!check.done()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      Thread.sleep(200);
    }
  }
}
