/*
 * Checks two Sentinel helpers: turning a configured flow rule into a real rule refuses an unknown
 * resource or a count that is not positive with IllegalArgumentException, and the online-list
 * block handler answers a DegradeException with SERVICE_UNAVAILABLE.
 */
package com.ck.qqkotlin.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.ck.qqkotlin.server.common.ResultCode;
import com.ck.qqkotlin.server.controller.SentinelBlockHandler;

import org.junit.jupiter.api.Test;

class SentinelTest {

  @Test
  void ruleForUnknownResourceOrWithoutPositiveCountIsRefused() {
    SentinelFlowProperties.Rule rule = new SentinelFlowProperties.Rule();
    rule.setResource("unknown");
    rule.setCount(5);
    assertThrows(IllegalArgumentException.class, () -> SentinelFlowRuleConfiguration.toFlowRule(rule));
    // The same Rule is reused with a resource the test treats as known, so only the zero count is
    // left to cause the second refusal.
    rule.setResource("reLogin");
    rule.setCount(0);
    assertThrows(IllegalArgumentException.class, () -> SentinelFlowRuleConfiguration.toFlowRule(rule));
  }

  @Test
  void blockThatIsNotFlowAnswersServiceUnavailable() {
    assertEquals(ResultCode.SERVICE_UNAVAILABLE.getCode(),
        SentinelBlockHandler.handleOnlineList(new DegradeException("getOnlineList")).getCode());
  }
}
