/*
 * Builds Sentinel FlowRule objects from the bound sentinel.flow settings once the bean is
 * constructed, and registers them globally through FlowRuleManager. It also exposes the aspect
 * that makes @SentinelResource annotations take effect. Each configured rule must name a resource
 * from a fixed set matching the controller's annotations and must have a positive count. One bad
 * rule aborts startup with an IllegalArgumentException. Two small mappers translate the enum
 * settings into RuleConstant integers.
 */
package com.ck.qqkotlin.server.config;

import com.alibaba.csp.sentinel.annotation.aspectj.SentinelResourceAspect;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@EnableConfigurationProperties(SentinelFlowProperties.class)
public class SentinelFlowRuleConfiguration {

    private static final Set<String> SUPPORTED_RESOURCES = Set.of(
            "getQrcode",
            "sendGroupMessage",
            "getGroupList",
            "getMemberList",
            "reLogin",
            "removeBot",
            "getOnlineList"
    );

    private final SentinelFlowProperties properties;

    @PostConstruct
    public void loadRules() {
        if (!properties.isEnabled()) {
            return;
        }
        // An empty rules list still reaches loadRules, which replaces any rules already loaded
        // with none.
        List<FlowRule> rules = properties.getRules()
                .stream()
                .map(SentinelFlowRuleConfiguration::toFlowRule)
                .collect(Collectors.toList());
        FlowRuleManager.loadRules(rules);
    }

    @Bean
    public SentinelResourceAspect sentinelResourceAspect() {
        return new SentinelResourceAspect();
    }

    /**
     * Package-private and static, so it can be called without Spring. Example: resource getQrcode
     * with count 5 and the defaults gives a QPS rule allowing 5 calls per second, with extra calls
     * rejected at once.
     */
    static FlowRule toFlowRule(SentinelFlowProperties.Rule source) {
        if (!SUPPORTED_RESOURCES.contains(source.getResource())) {
            throw new IllegalArgumentException("Unsupported Sentinel resource: " + source.getResource());
        }
        // Zero or negative fails here, and that includes the unset default of 0.0.
        if (source.getCount() <= 0) {
            throw new IllegalArgumentException("Sentinel rule count must be greater than zero");
        }

        FlowRule flowRule = new FlowRule(source.getResource())
                .setCount(source.getCount())
                .setGrade(toGrade(source.getGrade()))
                .setControlBehavior(toControlBehavior(source.getControlBehavior()))
                .setWarmUpPeriodSec(source.getWarmUpPeriodSec())
                .setMaxQueueingTimeMs(source.getMaxQueueingTimeMs());
        // The default "default" applies the rule to every caller origin.
        flowRule.setLimitApp(source.getLimitApp());
        return flowRule;
    }

    /**
     * Any value other than QPS, null included, maps to the thread-count grade.
     */
    private static int toGrade(SentinelFlowProperties.Grade grade) {
        if (grade == SentinelFlowProperties.Grade.QPS) {
            return RuleConstant.FLOW_GRADE_QPS;
        }
        return RuleConstant.FLOW_GRADE_THREAD;
    }

    /**
     * A null or unrecognised behavior falls back to the default, immediate-reject behavior.
     */
    private static int toControlBehavior(SentinelFlowProperties.ControlBehavior controlBehavior) {
        if (controlBehavior == SentinelFlowProperties.ControlBehavior.WARM_UP) {
            return RuleConstant.CONTROL_BEHAVIOR_WARM_UP;
        }
        if (controlBehavior == SentinelFlowProperties.ControlBehavior.RATE_LIMITER) {
            return RuleConstant.CONTROL_BEHAVIOR_RATE_LIMITER;
        }
        return RuleConstant.CONTROL_BEHAVIOR_DEFAULT;
    }
}
