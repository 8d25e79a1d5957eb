/*
 * Supplies the handlers Sentinel calls in place of ApiController methods when a rule blocks them.
 * Each handler mirrors the guarded method's parameters with a trailing BlockException. They are
 * public static because they are found by name through blockHandlerClass. All of them feed into
 * toApiResult, which logs the block and maps a flow-rule rejection to TOO_MANY_REQUESTS and any
 * other block type to SERVICE_UNAVAILABLE.
 */
package com.ck.qqkotlin.server.controller;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.ck.qqkotlin.server.common.ApiResult;
import com.ck.qqkotlin.server.common.ResultCode;
import com.ck.qqkotlin.server.controller.params.BaseParam;
import com.ck.qqkotlin.server.controller.params.GroupParam;
import com.ck.qqkotlin.server.controller.params.SendMessageParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SentinelBlockHandler {

    private static final Logger log = LoggerFactory.getLogger(SentinelBlockHandler.class);

    private SentinelBlockHandler() {
    }

    public static ApiResult handleGetQrcode(Integer agentId, BlockException ex) {
        return toApiResult(ex);
    }

    public static ApiResult handleSendGroupMessage(SendMessageParam params, BlockException ex) {
        return toApiResult(ex);
    }

    public static ApiResult handleBaseParam(BaseParam params, BlockException ex) {
        return toApiResult(ex);
    }

    public static ApiResult handleMemberList(GroupParam params, BlockException ex) {
        return toApiResult(ex);
    }

    public static ApiResult handleOnlineList(BlockException ex) {
        return toApiResult(ex);
    }

    private static ApiResult toApiResult(BlockException ex) {
        log.warn("[Sentinel] Request blocked by Sentinel", ex);
        // Rules loaded by SentinelFlowRuleConfiguration raise FlowException; other BlockException
        // subtypes, such as degrade or system blocks, fall through.
        if (ex instanceof FlowException) {
            return ApiResult.ret(ResultCode.TOO_MANY_REQUESTS);
        }
        return ApiResult.ret(ResultCode.SERVICE_UNAVAILABLE);
    }
}
