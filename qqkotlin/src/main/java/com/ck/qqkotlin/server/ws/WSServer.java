/*
 * Runs the /ws WebSocket endpoint, where every opened session joins a shared static list. Each new
 * connection triggers a broadcast of the bot server's online list to all sessions, and each text
 * message is echoed back to its sender only. All sends go through one lock, and send failures are
 * logged rather than thrown.
 */
package com.ck.qqkotlin.server.ws;

import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.BotServer;
import com.ck.qqkotlin.server.common.NotifyInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/ws")
public class WSServer {
    private static final Logger log = LoggerFactory.getLogger(WSServer.class);
    private static final Object LOCK = new Object();
    /**
     * Copy-on-write lets pushMessage iterate a snapshot while onOpen and onClose change the list
     * from other threads.
     */
    private static final List<Session> SESSION_LIST = new CopyOnWriteArrayList<>();
    
    /**
     * Static and set through setBotServer so every endpoint instance shares the one injected bean;
     * it must be set before the first connection opens, or onOpen throws a NullPointerException.
     */
    private static BotServer botServer;
    
    @OnOpen
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        SESSION_LIST.add(session);
        synchronized (SESSION_LIST) {
            log.info("[websocket] 新的连接 => id={} | 当前连接数={}", session.getId(), SESSION_LIST.size());
        }
        
        List<Long> onlineList = botServer.onlineList();
        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.setCmdName("onlineList");
        JSONObject data = new JSONObject();
        data.put("onlineList", onlineList);
        notifyInfo.setData(data);
        // The new session was added to the list first, so it also receives this list.
        pushMessage(JSONObject.toJSONString(notifyInfo));
    }
    
    @OnMessage
    public void onMessage(Session session, String message) throws IOException {
        log.info("收到消息 => {}", message);
        pushMessage(session, message);
    }
    
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        log.info("[websocket] 连接断开 => id={} | reason={}", session.getId(), closeReason);
        SESSION_LIST.remove(session);
    }
    
    @OnError
    public void onError(Session session, Throwable throwable) throws IOException {
        log.info("[websocket] 连接异常 => id={} | throwable={}", session.getId(), throwable.getMessage());
        session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, throwable.getMessage()));
    }
    
    public void pushMessage(String message) {
        for (Session session : SESSION_LIST) {
            pushMessage(session, message);
        }
    }
    
    public void pushMessage(Session session, String message) {
        // One class-wide lock serializes sends across all sessions, so no two threads write
        // through a basic remote at once, though a slow client delays every other send. Catching
        // here lets a broadcast continue past a failed session.
        synchronized (LOCK) {
            try {
                session.getBasicRemote().sendText(message);
                log.info("[websocket] 消息推送成功 => {}", message);
            } catch (Exception e) {
                log.error("[websocket] 消息推送失败 => {}", message, e);
            }
        }
    }
    
    @Resource
    public void setBotServer(BotServer botServer) {
        WSServer.botServer = botServer;
    }
}
