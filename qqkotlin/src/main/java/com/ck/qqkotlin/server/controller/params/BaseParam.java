/*
 * Lombok-generated serializable base that holds the bot account number shared by request parameter
 * classes.
 */
package com.ck.qqkotlin.server.controller.params;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class BaseParam implements Serializable {
  
  @Serial private static final long serialVersionUID = -1L;
  
  private Long qq;
}
