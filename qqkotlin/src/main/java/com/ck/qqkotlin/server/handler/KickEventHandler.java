/*
 * Handles a kick event for one bot account. Unless the server still reports that account as logged
 * in, the handler clears the account's cache and pushes a "logout" notice with the event's error
 * message to WebSocket clients.
 */
package com.ck.qqkotlin.server.handler;

import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.BotServer;
import com.ck.qqkotlin.server.common.NotifyInfo;
import com.ck.qqkotlin.server.ws.WSServer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.cynezo.dev.BotContext;
import org.cynezo.dev.event.AbstractEventHandler;
import org.cynezo.dev.org.lagrange.dev.event.KickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class KickEventHandler implements AbstractEventHandler<KickEvent> {
  
  private static final Logger log = LoggerFactory.getLogger(KickEventHandler.class);
  
  /** 机器人QQ */
  private Long qq;
  
  private WSServer wsServer;

  private BotServer botServer;

  public KickEventHandler(WSServer wsServer, Long qq,BotServer botServer) {
    this.wsServer = wsServer;
    this.qq = qq;
    this.botServer = botServer;
  }
  
  @Override
  @Nullable
  public Object handle(
      @NotNull BotContext botContext,
      @NotNull KickEvent kickEvent,
      @NotNull Continuation<? super Unit> continuation) {
    // A still-logged-in account is ignored: returning null skips both the cache removal and the
    // notice.
    if (botServer.isLogin(qq)) {
      return null;
    }
    // A failed cache removal is only logged, so the logout notice is still pushed.
    try{
      botServer.removeBotCache(qq);
    } catch (Exception e){
      log.error("[{}] 清除缓存失败 !!!",qq,e);
    }
    NotifyInfo notifyInfo = new NotifyInfo();
    notifyInfo.setCmdName("logout");
    notifyInfo.setQq(qq);
    JSONObject data = new JSONObject();
    data.put("errorMessage",kickEvent.getMessage().getErrorMessage());
    notifyInfo.setData(data);
    wsServer.pushMessage(JSONObject.toJSONString(notifyInfo));
    // Returns the event message's string form as the handler result.
    return kickEvent.getMessage().toString();
  }
}
