/*
 * Status codes paired with messages; ApiResult.ret copies both through the getters Lombok
 * generates.
 */
package com.ck.qqkotlin.server.common;

import lombok.Getter;

@Getter
public enum ResultCode {
  SUCCESS(200, "成功"),
  SYSTEM_ERROR(500, "系统异常"),
  BOT_NOT_LOG_IN(1001, "机器人未登录"),
  TOO_MANY_REQUESTS(429, "请求过于频繁"),
  SERVICE_UNAVAILABLE(503, "服务不可用");

  private final int code;

  private final String msg;

  ResultCode(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }
}
