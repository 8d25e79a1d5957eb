/*
 * Holds the flow-control settings bound from the sentinel.flow configuration prefix: a switch that
 * turns rule loading on or off, and a list of per-resource rules. Each rule carries a threshold
 * plus enum choices that the rule configuration turns into Sentinel constants.
 */
package com.ck.qqkotlin.server.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "sentinel.flow")
public class SentinelFlowProperties {

    /**
     * When false, startup leaves Sentinel's flow rules untouched.
     */
    private boolean enabled = true;

    private List<Rule> rules = new ArrayList<>();

    @Data
    public static class Rule {

        private String resource;

        private double count;

        private Grade grade = Grade.QPS;

        private ControlBehavior controlBehavior = ControlBehavior.DEFAULT;

        private int warmUpPeriodSec = 10;

        private int maxQueueingTimeMs = 500;

        private String limitApp = "default";
    }

    public enum Grade {
        QPS, THREAD
    }

    public enum ControlBehavior {
        DEFAULT, WARM_UP, RATE_LIMITER
    }
}
