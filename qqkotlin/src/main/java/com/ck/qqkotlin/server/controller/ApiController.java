/*
 * Exposes bot operations under /api by passing each call to BotServer and wrapping the outcome in
 * ApiResult. Every delegating endpoint is guarded by a Sentinel resource named in the rule
 * configuration's supported set. When a rule blocks a call, Sentinel routes it to the static
 * method of the given name in SentinelBlockHandler, which must take the same parameters plus a
 * BlockException. Exceptions from BotServer are logged with the request serialized as JSON and
 * answered with SYSTEM_ERROR instead of propagating. killServer has no Sentinel resource and
 * schedules a delayed process exit.
 */
package com.ck.qqkotlin.server.controller;

import com.alibaba.csp.sentinel.annotation.SentinelResource;
import com.alibaba.fastjson.JSONObject;
import com.ck.qqkotlin.server.BotServer;
import com.ck.qqkotlin.server.common.ApiResult;
import com.ck.qqkotlin.server.common.ResultCode;
import com.ck.qqkotlin.server.controller.params.BaseParam;
import com.ck.qqkotlin.server.controller.params.GroupParam;
import com.ck.qqkotlin.server.controller.params.SendMessageParam;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ApiController {

    private static final Logger log = LoggerFactory.getLogger(ApiController.class);

    @Resource
    private BotServer botServer;

    /**
     * agentId comes from the query string and is null when absent; it is passed through unchanged.
     */
    @GetMapping("/getQrcode")
    @SentinelResource(value = "getQrcode", blockHandler = "handleGetQrcode", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult getQrcode(Integer agentId) {
        try {
            return botServer.getQrcode(agentId);
        } catch (Exception e) {
            log.error("getQrcode() error => ", e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }


    /**
     * The block handler must take (SendMessageParam, BlockException), so changing this parameter
     * list requires the same change in SentinelBlockHandler.
     */
    @PostMapping("/sendGroupMessage")
    @SentinelResource(value = "sendGroupMessage", blockHandler = "handleSendGroupMessage", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult sendGroupMessage(@RequestBody SendMessageParam params) {
        try {
            return botServer.sendGroupMessage(params);
        } catch (Exception e) {
            log.error("sendGroupMessage() error => params: {}", JSONObject.toJSONString(params), e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    /**
     * handleBaseParam is shared with reLogin and removeBot, since all three take a single
     * BaseParam.
     */
    @GetMapping("/getGroupList")
    @SentinelResource(value = "getGroupList", blockHandler = "handleBaseParam", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult getGroupList(BaseParam params) {
        try {
            return botServer.getGroupList(params);
        } catch (Exception e) {
            log.error("getGroupList() error => params: {}", JSONObject.toJSONString(params), e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    /**
     * GroupParam needs its own handler because the handler's parameter types must match this
     * method's.
     */
    @GetMapping("/getMemberList")
    @SentinelResource(value = "getMemberList", blockHandler = "handleMemberList", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult getMemberList(GroupParam params) {
        try {
            return botServer.getMemberList(params);
        } catch (Exception e) {
            log.error("getMemberList() error => params: {}", JSONObject.toJSONString(params), e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    @GetMapping("/reLogin")
    @SentinelResource(value = "reLogin", blockHandler = "handleBaseParam", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult reLogin(BaseParam param) {
        try {
            return botServer.reLogin(param);
        } catch (Exception e) {
            log.error("reLogin() error => params: {}", JSONObject.toJSONString(param), e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    /**
     * Unlike the other endpoints, this one builds the result itself: it reports SUCCESS whenever
     * removeBotCache returns without throwing.
     */
    @GetMapping("/removeBot")
    @SentinelResource(value = "removeBot", blockHandler = "handleBaseParam", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult removeBot(BaseParam param) {
        try {
            botServer.removeBotCache(param.getQq());
            return ApiResult.ret(ResultCode.SUCCESS);
        } catch(Exception e) {
            log.error("removeBot() error => params: {}", JSONObject.toJSONString(param), e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    /**
     * This takes no arguments, so its block handler takes only the BlockException.
     */
    @GetMapping("/getOnlineList")
    @SentinelResource(value = "getOnlineList", blockHandler = "handleOnlineList", blockHandlerClass = SentinelBlockHandler.class)
    public ApiResult getOnlineList() {
        try {
            return botServer.getOnlineList();
        } catch(Exception e) {
            log.error("getOnlineList() error => ", e);
            return ApiResult.ret(ResultCode.SYSTEM_ERROR);
        }
    }

    /**
     * Not guarded by any Sentinel resource, so flow rules never limit it.
     */
    @GetMapping("/killServer")
    public ApiResult killServer() {
        try {
            // 启动新线程退出程序，防止API请求受影响
            new Thread(() -> {
                try {
                    // The one-second pause lets this request's SUCCESS response go out before the
                    // JVM exits with status 1.
                    Thread.sleep(1000L);
                    System.exit(1);
                } catch (Exception e1) {
                    // Reached if the sleep is interrupted; the process then keeps running.
                    log.error("程序退出失败 ！！！", e1);
                }
            }).start();
        } catch (Exception e) {
            log.error("killServer() error => ", e);
        }
        // SUCCESS is returned even if the thread could not be started, because that failure is
        // only logged.
        return ApiResult.ret(ResultCode.SUCCESS);
    }

}
