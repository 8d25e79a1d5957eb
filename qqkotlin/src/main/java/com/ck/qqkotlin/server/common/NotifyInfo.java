package com.ck.qqkotlin.server.common;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * A notice pushed to WebSocket clients.
 */
@Data
public class NotifyInfo {

  private String cmdName;

  /** 机器人QQ */
  private Long qq;

  private JSONObject data;
}
