/*
 * Lombok-generated accessors hold a message's id, sender, source group and content.
 */
package com.ck.qqkotlin.server.common;

import lombok.Data;

import org.cynezo.dev.common.BotContact;

@Data
public class PushMessage {

  private Integer msgId;

  /** 发送人 */
  private BotContact contact;

  private Long fromGroup;

  private String msgContent;
}
