/*
 * Pins how RequestUtil picks a client address and a method name. For servlet requests, the first
 * public address across the proxy headers wins, and the remote address is the fallback. For
 * WebSocket handshakes only headers are read, so headers holding only private addresses give null.
 * The method name is the last non-empty path segment.
 */
package com.ck.qqkotlin.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import javax.websocket.server.HandshakeRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RequestUtilTest {

  @Test
  void servletAddressIsFirstPublicOneOfTheProxyHeaders() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setRemoteAddr("10.0.0.9");
    request.addHeader("X-Real-IP", "192.168.1.2");
    request.addHeader("x-forwarded-for", "172.20.0.1,8.8.4.4,1.1.1.1");
    assertEquals("8.8.4.4", RequestUtil.getIpAddress(request));

    MockHttpServletRequest privateOnly = new MockHttpServletRequest();
    privateOnly.setRemoteAddr("10.0.0.9");
    privateOnly.addHeader("X-Real-IP", "10.1.1.1");
    // Every header address is private, so the remote address is returned even though it is private
    // too.
    assertEquals("10.0.0.9", RequestUtil.getIpAddress(privateOnly));
  }

  @Test
  void webSocketAddressFallsThroughPrivateHeadersAndHasNoSocketFallback() {
    HandshakeRequest request = mock(HandshakeRequest.class);
    when(request.getHeaders()).thenReturn(Map.of("x-real-ip", List.of("172.31.0.1"), "x-forwarded-for", List.of("9.9.9.9")));
    // Header names here are lower case; the private x-real-ip is skipped and the public
    // x-forwarded-for value is used.
    assertEquals("9.9.9.9", RequestUtil.getIpAddress(request));

    HandshakeRequest privateOnly = mock(HandshakeRequest.class);
    when(privateOnly.getHeaders()).thenReturn(Map.of("forwarded", List.of("192.168.0.1")));
    // A handshake offers no remote address to fall back on, so a private forwarded value alone
    // gives null.
    assertNull(RequestUtil.getIpAddress(privateOnly));
  }

  @Test
  void methodNameIsTheLastPathSegment() {
    assertEquals("login", RequestUtil.getRequestMethod(new MockHttpServletRequest("GET", "/api/user/login")));
    // A trailing slash is ignored, so /api/user/ gives user, and the root path gives an empty
    // string.
    assertEquals("user", RequestUtil.getRequestMethod(new MockHttpServletRequest("GET", "/api/user/")));
    assertEquals("", RequestUtil.getRequestMethod(new MockHttpServletRequest("GET", "/")));
    assertEquals("abc", RequestUtil.getWSRequestMethod(new MockHttpServletRequest("GET", "/ws/terminal/abc")));
  }
}
