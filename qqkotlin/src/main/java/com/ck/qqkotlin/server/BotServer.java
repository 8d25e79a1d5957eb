/*
 * Keeps one logged-in bot session per account number in a shared static map and offers login,
 * group messaging, group lookup and status operations over it. A QR-code login builds a fresh
 * session and returns the code image at once. The scan wait finishes on a pool thread, which saves
 * the session's keystore as JSON under basePath/<qq>/keystore.json and registers message and kick
 * handlers. A later token login reads that file back. At startup, init resolves the sign URL and
 * then restores each numeric-named folder, and two scheduled jobs walk the map to report logouts
 * and refresh group lists. Suspending library calls are run to completion with runBlocking, and
 * sends, refreshes and state checks lock on the session object so they do not overlap on one
 * session.
 */
package com.ck.qqkotlin.server;

import cn.hutool.core.codec.Base64Decoder;
import cn.hutool.core.codec.Base64Encoder;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.common.ApiResult;
import com.ck.qqkotlin.server.common.NotifyInfo;
import com.ck.qqkotlin.server.common.ResultCode;
import com.ck.qqkotlin.server.config.RemoteSignConfigService;
import com.ck.qqkotlin.server.controller.params.BaseParam;
import com.ck.qqkotlin.server.controller.params.GroupParam;
import com.ck.qqkotlin.server.controller.params.SendMessageParam;
import com.ck.qqkotlin.server.handler.KickEventHandler;
import com.ck.qqkotlin.server.handler.MyEventHandler;
import com.ck.qqkotlin.server.ws.WSServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.json.Json;

import org.cynezo.dev.BotContext;
import org.cynezo.dev.common.AppInfo;
import org.cynezo.dev.common.Keystore;
import org.cynezo.dev.ext.EventExtKt;
import org.cynezo.dev.ext.MessageExtKt;
import org.cynezo.dev.message.MessageBuilder;
import org.cynezo.dev.utils.sign.UrlSignProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BotServer {

    private final static Logger log = LoggerFactory.getLogger(BotServer.class);

    /**
     * Fixed pool of six threads, each running one blocking QR-login wait; at most six such waits
     * run at once and further ones queue.
     */
    private final static ExecutorService EXECUTOR = Executors.newFixedThreadPool(6);

    /**
     * Maps each account number to its active session; static and concurrent because request
     * threads, login pool threads and scheduled jobs all read and write it.
     */
    private final static Map<Long, BotContext> BOT_MAP = new ConcurrentHashMap<>();

    /**
     * Root folder holding one subfolder per account, named by the account number; init treats
     * all-digit subfolder names as accounts to restore.
     */
    @Value("${system.basePath}")
    private String basePath;

    @Resource
    private RemoteSignConfigService remoteSignConfigService;

    @Resource
    private WSServer wsServer;

    /**
     * Signing service URL, set once in init before any session is built; every UrlSignProvider
     * created here uses it.
     */
    private String signApiUrl;

    /**
     * Creates the account folder first so the following write can create the file; mkdirs returns
     * false when the folder already exists, and that result is ignored. Example: basePath /data
     * and qq 10001 give /data/10001/keystore.json on Unix.
     */
    private String getKeystorePath(Long qq) {
        String baseFolder = basePath + File.separator + qq;
        File baseFolderFile = new File(baseFolder);
        baseFolderFile.mkdirs();
        return baseFolder + File.separator + "keystore.json";
    }

    /**
     * Returns the QR image as Base64 under imgBase64 without waiting for the scan; only the fetch
     * runs on the caller thread. The agentId is only carried through to the success notice.
     */
    public ApiResult getQrcode(Integer agentId) throws Exception {

        AppInfo appInfo = getAppInfo();
        // An empty keystore starts the session without saved credentials; its uin is read only
        // after the scan succeeds.
        BotContext bot = new BotContext(Keystore.Companion.generateEmptyKeystore(), appInfo, new UrlSignProvider(signApiUrl));

        // runBlocking bridges the suspending call into this thread; the Pair's second element
        // holds the image bytes that are encoded below.
        Pair<String, byte[]> qrCodeData = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> bot.fetchQrCode(continuation));
        byte[] qrCodeBytes = qrCodeData.getSecond();
        // 启动线程轮询扫码状态
        EXECUTOR.execute(() -> {
            try {
                // Blocks this pool thread until loginByQrCode returns; a false result skips saving
                // and registration, and any exception only reaches the log below, so the HTTP
                // caller never learns the outcome.
                boolean status = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> bot.loginByQrCode(continuation));
                if (status) {
                    Keystore keystore = bot.getKeystore();
                    Long qq = keystore.uin;
                    // The JSON written with this serializer is what createBotContextByKeystore
                    // decodes later for a token login without a new scan; writeString replaces an
                    // existing file.
                    String json = Json.Default.encodeToString(Keystore.Companion.serializer(), keystore);
                    String keystorePath = getKeystorePath(qq);
                    Files.writeString(Paths.get(keystorePath), json);

                    // Message and kick handlers are attached before the session is published in
                    // the map; the kick handler also receives this server instance.
                    EventExtKt.onMessageEvent(bot, new MyEventHandler(wsServer, qq));
                    EventExtKt.onKickMessageEvent(bot, new KickEventHandler(wsServer, qq, this));
                    log.info("QQ[{}]登录成功", qq);
                    // The lock makes get, put and old-session logout one step against other QR
                    // logins, so a session replaced by a newer login for the same account is
                    // logged out.
                    synchronized (BOT_MAP) {
                        BotContext oldContext = BOT_MAP.get(qq);
                        BOT_MAP.put(qq, bot);
                        if (null != oldContext) {
                            try {
                                // A logout failure on the old session is only logged; the new
                                // session stays in the map.
                                oldContext.logout();
                            } catch (Exception e) {
                                log.error("登出旧连接 => qq: {}", qq, e);
                            }
                        }
                    }
                    // The notice goes out after the map update, so a client reacting to it finds
                    // the session registered.
                    notifyLoginMessage(qq, agentId);
                }
            } catch (Exception e) {
                log.error("登录失败 !!! ", e);
            }
        });
        JSONObject result = new JSONObject();
        result.put("imgBase64", Base64Encoder.encode(qrCodeBytes));
        return ApiResult.ret(ResultCode.SUCCESS, result);
    }

    /**
     * 登录成功通知
     */
    private void notifyLoginMessage(Long qq, Integer agentId) {
        // Pushes a loginStatus notice with data {status: true, agentId} to websocket clients; a
        // push failure is logged, not rethrown, so it never undoes the completed login.
        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.setCmdName("loginStatus");
        notifyInfo.setQq(qq);
        JSONObject data = new JSONObject();
        data.put("status", true);
        data.put("agentId", agentId);
        notifyInfo.setData(data);
        try {
            wsServer.pushMessage(JSONObject.toJSONString(notifyInfo));
        } catch (Exception e) {
            log.error("[登录状态]消息推送失败 => qq: {}", qq, e);
        }
    }

    /**
     * Asks the signing service for its app info and falls back to the library's Linux profile when
     * that returns null.
     */
    private AppInfo getAppInfo() {
        UrlSignProvider urlSignProvider = new UrlSignProvider(signApiUrl);
        AppInfo appInfo = urlSignProvider.getAppInfo();
        if (null == appInfo) {
            appInfo = AppInfo.Companion.getLinux();
        }
        return appInfo;
    }


    /**
     * 根据Keystore登录
     */
    private boolean createBotContextByKeystore(Long qq, AppInfo appInfo) throws IOException, InterruptedException {
        // Returns true only when the keystore file exists and loginByToken succeeds; in both
        // failure cases removeBotCache deletes the account folder, so that account needs a new QR
        // scan.
        String keystorePath = getKeystorePath(qq);

        Path keystoreFilePath = Paths.get(keystorePath);
        if (Files.exists(keystoreFilePath)) {
            String json = Files.readString(keystoreFilePath);
            // Malformed JSON throws here; init catches and logs it, while reLogin lets it
            // propagate.
            Keystore keystore = Json.Default.decodeFromString(Keystore.Companion.serializer(), json);

            BotContext botContext = new BotContext(keystore, appInfo, new UrlSignProvider(signApiUrl));
            boolean loginState = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> botContext.loginByToken(continuation));
            if (!loginState) {
                removeBotCache(qq);
                return false;
            }
            log.info("[{}] 登录成功 !!!", qq);

            EventExtKt.onMessageEvent(botContext, new MyEventHandler(wsServer, qq));
            EventExtKt.onKickMessageEvent(botContext, new KickEventHandler(wsServer, qq, this));
            // This put does not log out any earlier session; reLogin removes and logs out its old
            // session before calling here.
            BOT_MAP.put(qq, botContext);
            return true;
        } else {
            removeBotCache(qq);
        }
        return false;
    }

    /**
     * 清除机器人登录缓存
     */
    public void removeBotCache(Long qq) {
        // Deletes basePath/<qq> bottom-up, files on visit and each folder after its contents, then
        // drops and logs out the cached session. A missing folder or failed delete is caught and
        // only logged, so the session is still removed.
        String baseFolder = basePath + File.separator + qq;
        try {
            Files.walkFileTree(Paths.get(baseFolder), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            log.error("文件夹删除失败 => {}", baseFolder);
        }

        // The session is fetched before removal so it can still be logged out once the map no
        // longer holds it.
        BotContext botContext = BOT_MAP.get(qq);
        try {
            BOT_MAP.remove(qq);
            if (null != botContext) {
                botContext.logout();
            }
        } catch (Exception e) {
            log.error("logout error => qq: {}", qq);
        }

    }

    /**
     * 发送群信息
     */
    public ApiResult sendGroupMessage(SendMessageParam params) throws InterruptedException {
        // Returns BOT_NOT_LOG_IN when no session exists or it reports not connected. msgType 1
        // sends text, optionally preceded by a mention of atQq with an empty display string;
        // msgType 2 sends msgContent decoded from Base64 as an image.
        BotContext botContext = BOT_MAP.get(params.getQq());
        if (null == botContext || !botContext.getConnected()) {
            return ApiResult.ret(ResultCode.BOT_NOT_LOG_IN);
        }

        // 发送结果
        Object result = null;
        // 纯文本类型
        if (1 == params.getMsgType()) {
            MessageBuilder builder = new MessageBuilder();
            if (null != params.getAtQq()) {
                builder.mention(params.getAtQq(), "");
            }
            builder.text(params.getMsgContent());
            // Locking on the session keeps this send from overlapping the scheduled group refresh
            // or login check on the same session.
            synchronized (botContext) {
                result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> MessageExtKt.sendGroupMessage(botContext, params.getGroupId(), builder, continuation));
            }
            // 图片类型
        } else if (2 == params.getMsgType()) {
            MessageBuilder builder = new MessageBuilder();
            // msgContent must be Base64 in this branch; the decoded bytes go straight into the
            // image element.
            builder.image(Base64Decoder.decode(params.getMsgContent()));
            synchronized (botContext) {
                result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> MessageExtKt.sendGroupMessage(botContext, params.getGroupId(), builder, continuation));
            }
        }
        // Success only means the send call returned a non-null object; any msgType other than 1 or
        // 2 never sends, leaves result null and maps to SYSTEM_ERROR.
        ResultCode resultCode = null == result ? ResultCode.SYSTEM_ERROR : ResultCode.SUCCESS;
        return ApiResult.ret(resultCode);
    }

    /**
     * 获取群列表
     */
    public ApiResult getGroupList(BaseParam params) throws InterruptedException {
        BotContext botContext = BOT_MAP.get(params.getQq());

        if (null == botContext || !botContext.getConnected()) {
            return ApiResult.ret(ResultCode.BOT_NOT_LOG_IN);
        }

        // Passes false as the first argument, while refreshGroup passes true; the result becomes a
        // JSONArray by serialising it to a JSON string and parsing it back.
        Object groupList = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> botContext.getGroupList(false, continuation));

        JSONArray result = JSONArray.parseArray(JSONObject.toJSONString(groupList));

        return ApiResult.ret(ResultCode.SUCCESS, result);
    }

    /**
     * 获取群成员列表
     */
    public ApiResult getMemberList(GroupParam params) throws InterruptedException {
        BotContext botContext = BOT_MAP.get(params.getQq());
        if (null == botContext || !botContext.getConnected()) {
            return ApiResult.ret(ResultCode.BOT_NOT_LOG_IN);
        }
        // The same JSON-string round trip as getGroupList turns the member list into a JSONArray
        // for the response.
        Object memberList = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> botContext.getGroupMemberList(params.getGroupId(), false, continuation));
        JSONArray result = JSONArray.parseArray(JSONObject.toJSONString(memberList));
        return ApiResult.ret(ResultCode.SUCCESS, result);
    }

    /**
     * 重新登录接口
     */
    public ApiResult reLogin(BaseParam params) throws IOException, InterruptedException {
        // Logs out and drops any current session, then repeats the token login from the saved
        // keystore; a logout error is logged and the removal still happens.
        BotContext botContext = BOT_MAP.get(params.getQq());
        if (null != botContext) {
            try {
                botContext.logout();
            } catch (Exception e) {
                log.error("[{}]登出失败 !!!", params.getQq(), e);
            }
            // The two-argument remove deletes the entry only if it still maps to this same
            // session, so a session put there meanwhile by another login is kept.
            BOT_MAP.remove(params.getQq(), botContext);
        }
        // Fresh app info is fetched for the new session; a false result means the keystore was
        // missing or rejected, its folder is already cleared, and the response is SYSTEM_ERROR.
        if (createBotContextByKeystore(params.getQq(), getAppInfo())) {
            return ApiResult.ret(ResultCode.SUCCESS);
        }
        return ApiResult.ret(ResultCode.SYSTEM_ERROR);
    }

    public ApiResult getOnlineList() {
        // toJSON turns the list of numbers into a JSONArray, which the cast relies on.
        return ApiResult.ret(ResultCode.SUCCESS, (JSONArray) JSONObject.toJSON(onlineList()));
    }

    public List<Long> onlineList() {
        // Keeps only connected sessions; a getConnected exception is logged and counts as offline
        // rather than failing the whole list. toList returns an unmodifiable list.
        return BOT_MAP.entrySet().stream().filter(item -> {
            try {
                return item.getValue().getConnected();
            } catch (Exception e) {
                log.error("获取登录状态失败 => QQ: {}", item.getKey(), e);
            }
            return false;
        }).map(Map.Entry::getKey).toList();
    }

    @PostConstruct
    public void init() {
        // The sign URL must be resolved first, because getAppInfo and every session built below
        // use it.
        signApiUrl = remoteSignConfigService.resolveSignApiUrl();
        log.info("QQ签名地址配置完成");
        if (Files.exists(Paths.get(basePath))) {
            File baseFolder = new File(basePath);
            File[] subFolders = baseFolder.listFiles();
            if (null != subFolders) {
                for (File subFolder : subFolders) {
                    String folderName = subFolder.getName();
                    // Only all-digit folder names are taken as accounts. Example: 10001 is
                    // restored, while tmp or 10001.bak is skipped.
                    if (ReUtil.isMatch("\\d+", folderName)) {
                        Long qq = Long.parseLong(folderName);
                        try {
                            // Each account's failure is caught and logged, so one bad keystore
                            // does not stop the others or the startup; the boolean result is
                            // ignored.
                            createBotContextByKeystore(qq, getAppInfo());
                        } catch (Exception e) {
                            log.error("[{}] 登录失败 => ", qq, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every 10 seconds, first 10 seconds after startup, with each delay measured from the end
     * of the previous run. Disconnected sessions stay in the map, so their logout notice with
     * empty data repeats each run until they reconnect or are removed.
     */
    @Scheduled(initialDelay = 10 * 1000L, fixedDelay = 10 * 1000L)
    public void checkLoginState() {
        if (MapUtil.isNotEmpty(BOT_MAP)) {
            for (Map.Entry<Long, BotContext> entry : BOT_MAP.entrySet()) {
                Long qq = entry.getKey();
                BotContext botContext = entry.getValue();
                try {
                    // The lock waits out any send or group refresh in progress on this session
                    // before its state is read.
                    synchronized (botContext) {
                        if (!botContext.getConnected()) {
                            NotifyInfo notifyInfo = new NotifyInfo();
                            notifyInfo.setCmdName("logout");
                            notifyInfo.setQq(qq);
                            notifyInfo.setData(new JSONObject());
                            wsServer.pushMessage(JSONObject.toJSONString(notifyInfo));
                        }
                    }
                } catch (Exception e) {
                    log.error("检查QQ登录状态失败 => qq: {}", qq, e);
                }
            }
        }
    }


    /**
     * Runs at the start of every minute and, for each connected session, calls getGroupList with
     * true under the session lock; the returned list is discarded, and one account's failure is
     * logged without stopping the loop.
     */
    @Scheduled(cron = "0 0/1 * * * ?")
    public void refreshGroup() {
        if (MapUtil.isNotEmpty(BOT_MAP)) {
            for (Map.Entry<Long, BotContext> entry : BOT_MAP.entrySet()) {
                Long qq = entry.getKey();
                BotContext botContext = entry.getValue();
                try {
                    if (botContext.getConnected()) {
                        synchronized (botContext) {
                            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> botContext.getGroupList(true, continuation));
                        }
                    }
                } catch (Exception e) {
                    log.error("刷新群组信息失败 => qq: {}", qq, e);
                }
            }
        }
    }

    /**
     * Returns false when no session is cached; otherwise it returns the session's connected flag,
     * the same test that the send and lookup methods use.
     */
    public boolean isLogin(Long qq) {
        if (BOT_MAP.containsKey(qq)) {
            return BOT_MAP.get(qq).getConnected();
        }
        return false;
    }

}
