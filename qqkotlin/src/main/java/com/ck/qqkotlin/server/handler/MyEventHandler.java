/*
 * Forwards group text messages that one bot account receives to WebSocket clients. Messages the
 * bot sent itself are ignored, and messages with no group are logged as warnings. For all others,
 * the first text entity's content is pushed as a "groupMessage" notice tagged with the bot's
 * account, together with the sequence number, the sender contact and the group number. Messages
 * without text entities push nothing.
 */
package com.ck.qqkotlin.server.handler;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.common.NotifyInfo;
import com.ck.qqkotlin.server.common.PushMessage;
import com.ck.qqkotlin.server.ws.WSServer;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.cynezo.dev.BotContext;
import org.cynezo.dev.event.AbstractEventHandler;
import org.cynezo.dev.event.MessageEvent;
import org.cynezo.dev.message.Message;
import org.cynezo.dev.message.entity.AbstractMessageEntity;
import org.cynezo.dev.message.entity.TextEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MyEventHandler implements AbstractEventHandler<MessageEvent> {

  private static final Logger log = LoggerFactory.getLogger(MyEventHandler.class);

  /** 机器人QQ */
  private Long qq;

  private WSServer wsServer;

  public MyEventHandler(WSServer wsServer,Long qq) {
    this.wsServer = wsServer;
    this.qq = qq;
  }

  @Override
  @Nullable
  public Object handle(
      @NotNull BotContext botContext,
      @NotNull MessageEvent messageEvent,
      @NotNull Continuation<? super Unit> continuation) {
    Message message = messageEvent.getMessage();
    // A sender uin equal to the logged-in keystore uin means the bot sent this message.
    if (Objects.equals(message.getContact().getUin(), botContext.getKeystore().uin)){
      // 自己消息不用管
    } else if (null == message.getGroup()) {
      log.warn("[{}]未获取到group => 发送人: {}", qq,message.getContact().getUin());
    } else {
      // Only text entities count: image, text "hi", text "yo" pushes just "hi", while an
      // image-only message pushes nothing.
      List<AbstractMessageEntity> textList = message
          .getEntities()
          .stream()
          .filter(item -> item instanceof TextEntity)
          .collect(Collectors.toList());
      if (CollUtil.isNotEmpty(textList)){
        // The message sequence number serves as the message id in the pushed payload.
        int msgId = message.getSequence$lagrange_kotlin();
        PushMessage pushMessage = new PushMessage();
        pushMessage.setMsgId(msgId);
        pushMessage.setContact(message.getContact());
        pushMessage.setFromGroup(message.getGroup().getGroupUin());
        TextEntity textEntity = (TextEntity) textList.get(0);
        pushMessage.setMsgContent(textEntity.getText());
        NotifyInfo notifyInfo = new NotifyInfo();
        notifyInfo.setCmdName("groupMessage");
        // Converted to a JSON object so it nests as the notice's data field instead of a string.
        notifyInfo.setData((JSONObject) JSONObject.toJSON(pushMessage));
        notifyInfo.setQq(qq);
        wsServer.pushMessage(JSONObject.toJSONString(notifyInfo));
      }
    }
    // Every branch, including the ignored ones, returns the message's string form.
    return messageEvent.getMessage().toString();
  }
}
