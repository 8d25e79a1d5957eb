/*
 * Serializable message-sending parameters that add a mention target, message type and content;
 * Lombok equality and hashing also cover inherited fields.
 */
package com.ck.qqkotlin.server.controller.params;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SendMessageParam extends GroupParam implements Serializable {
  
  /** 艾特对象 */
  private Long atQq;
  
  /** 消息类型 */
  private Integer msgType;
  
  /** 消息内容 */
  private String msgContent;
}
