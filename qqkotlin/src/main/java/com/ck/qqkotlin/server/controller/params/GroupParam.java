/*
 * Adds a group id to BaseParam; equality also compares the inherited fields.
 */
package com.ck.qqkotlin.server.controller.params;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GroupParam extends BaseParam {
  
  /** 群号 */
  private Long groupId;
}
