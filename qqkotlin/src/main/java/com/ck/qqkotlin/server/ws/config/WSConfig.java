/*
 * Exposes a ServerEndpointExporter bean, which registers @ServerEndpoint-annotated beans such as
 * WSServer with the container's standard WebSocket runtime.
 */
package com.ck.qqkotlin.server.ws.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WSConfig {
    
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
    
}
