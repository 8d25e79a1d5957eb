/*
 * Envelope for API replies: ret copies code and message from a ResultCode and attaches data, which
 * the one-argument form leaves null.
 */
package com.ck.qqkotlin.server.common;

import lombok.Data;

@Data
public class ApiResult {

  private int code;

  private String msg;

  private Object data;

  public static ApiResult ret(ResultCode resultCode) {
    return ret(resultCode, null);
  }

  public static ApiResult ret(ResultCode resultCode, Object data) {
    ApiResult result = new ApiResult();
    result.setCode(resultCode.getCode());
    result.setMsg(resultCode.getMsg());
    result.setData(data);
    return result;
  }
}
