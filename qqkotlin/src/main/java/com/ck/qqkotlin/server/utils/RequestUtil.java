/*
 * Derives a client IP from proxy headers for both WebSocket handshakes and servlet requests, and
 * pulls a trailing name out of a request URI. Both getIpAddress overloads try headers in a fixed
 * order and pass each candidate through getIPAddr. They only read the next header while the
 * current result is empty, null or "unknown". getIPAddr keeps the first comma-separated entry that
 * lacks a listed private prefix.
 */
package com.ck.qqkotlin.server.utils;

import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.HandshakeRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestUtil {
    
    private static final Logger log = LoggerFactory.getLogger(RequestUtil.class);
    
    /**
     * 获取客户端真实IP地址 (WS连接使用)
     *
     * @param request 请求参数
     * @return IPv4
     */
    public static String getIpAddress(HandshakeRequest request) {
        Map<String, List<String>> headers = request.getHeaders();
        String ip = "";
        if (headers.containsKey("x-real-ip")) {
            // Only the first value of a repeated header is read.
            ip = headers.get("x-real-ip").get(0);
            
        }
        // A header holding only private addresses becomes null here, which lets the next header be
        // tried.
        ip = getIPAddr(ip);
        log.debug("x-real-ip => {}", ip);
        
        // If the next header is absent, ip keeps its earlier value, so a null or "unknown" carries
        // on to the following check.
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            if (headers.containsKey("forwarded")) {
                ip = headers.get("forwarded").get(0);
            }
            log.debug("forwarded => {}", ip);
        }
        ip = getIPAddr(ip);
        
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            if (headers.containsKey("x-forwarded-for")) {
                ip = headers.get("x-forwarded-for").get(0);
            }
            log.debug("x-forwarded-for => {}", ip);
        }
        ip = getIPAddr(ip);
        
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            if (headers.containsKey("proxy-client-ip")) {
                ip = headers.get("proxy-client-ip").get(0);
            }
            log.debug("proxy-client-ip => {}", ip);
        }
        ip = getIPAddr(ip);
        
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            if (headers.containsKey("WL-Proxy-Client-IP")) {
                ip = headers.get("WL-Proxy-Client-IP").get(0);
            }
            log.debug("WL-Proxy-Client-IP => {}", ip);
        }
        ip = getIPAddr(ip);
        
        if (StrUtil.isNotEmpty(ip) && !Objects.equals("unknown", ip)) {
            log.debug("多个IP => {}", ip);
            
            //多个路由时，取第一个非unknown的ip
            final int index = ip.indexOf(',');
            if (index != -1) {
                ip = ip.substring(0, index);
            }
        }
        // This overload has no remote-address fallback, so it returns null when no header yields a
        // public entry.
        return ip;
    }
    
    /**
     * 获取客户端真实IP地址 (正常请求使用)
     *
     * @param request 请求参数
     * @return IPv4
     */
    public static String getIpAddress(HttpServletRequest request) {
        // X-Real-IP 直接获取nginx代理的客户端IP
        String ip = request.getHeader("X-Real-IP");
        ip = getIPAddr(ip);
        log.debug("X-Real-IP ->" + ip);
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("x-forwarded-for");
            log.debug("x-forwarded-for ->" + ip);
        }
        ip = getIPAddr(ip);
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
            log.debug("Proxy-Client-IP ->" + ip);
        }
        ip = getIPAddr(ip);
        if (StrUtil.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
            log.debug("WL-Proxy-Client-IP ->" + ip);
        }
        ip = getIPAddr(ip);
        if (!StrUtil.isEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
            log.debug("多个IP ->" + ip);
            //多个路由时，取第一个非unknown的ip
            final int index = ip.indexOf(',');
            if (index != -1) {
                ip = ip.substring(0, index);
            }
        } else {
            // Reached when every header was absent, private-only or "unknown"; the socket peer
            // address is returned without the private-prefix filter.
            ip = request.getRemoteAddr();
            log.debug("RemoteAddr ->" + ip);
        }
        return ip;
    }
    
    /**
     * 获取IP地址
     *
     * @param ip 以逗号分隔的IP列表
     * @return 第一个非内网IP，没有则返回null
     */
    private static String getIPAddr(String ip) {
        // Null or empty input gives null.
        if (StrUtil.isEmpty(ip)) {
            return null;
        }
        String[] ips = ip.split(",");
        for (String sIp : ips) {
            if (!sIp.startsWith("10.")
                    && !sIp.startsWith("192.168.")
                    && !sIp.startsWith("172.16.")
                    && !sIp.startsWith("172.17.")
                    && !sIp.startsWith("172.18.")
                    && !sIp.startsWith("172.19.")
                    && !sIp.startsWith("172.20.")
                    && !sIp.startsWith("172.21.")
                    && !sIp.startsWith("172.22.")
                    && !sIp.startsWith("172.23.")
                    && !sIp.startsWith("172.24.")
                    && !sIp.startsWith("172.25.")
                    && !sIp.startsWith("172.26.")
                    && !sIp.startsWith("172.27.")
                    && !sIp.startsWith("172.28.")
                    && !sIp.startsWith("172.29.")
                    && !sIp.startsWith("172.30.")
                    && !sIp.startsWith("172.31.")) {
                return sIp;
            }
        }
        return null;
    }
    
    /**
     * 获取请求的方法
     *
     * @param request 请求参数
     * @return 方法名称
     */
    public static String getRequestMethod(HttpServletRequest request) {
        // Gives the last non-empty path segment: "/api/bot/login" gives "login". String.split
        // drops trailing empty strings, so "/api/bot/login/" also gives "login", and "/" gives an
        // empty array, hence "".
        String requestURI = request.getRequestURI();
        String[] split = requestURI.split("/");
        if (split == null || split.length == 0) {
            return "";
        }
        return split[split.length - 1];
    }
    
    /**
     * 获取WebSocket连接的请求方法
     *
     * @param request 请求参数
     * @return 请求的方法名称
     */
    public static String getWSRequestMethod(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // "/ws/terminal/abc" splits to ["", "abc"] and returns "abc". A URI without the marker
        // gives one element and is returned whole. "/ws/terminal/" alone splits to nothing and
        // returns "".
        String[] sp = requestURI.split("/ws/terminal/");
        if (sp == null || sp.length == 0) {
            return "";
        }
        if (sp.length < 2) {
            return requestURI;
        }
        return sp[1];
    }
    
}
