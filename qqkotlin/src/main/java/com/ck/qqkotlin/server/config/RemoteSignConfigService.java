/*
 * Exposes the sign server URL that Spring injects from the system.signApiUrl property.
 */
package com.ck.qqkotlin.server.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RemoteSignConfigService {

    @Value("${system.signApiUrl}")
    private String signApiUrl;

    public String resolveSignApiUrl() {
        return signApiUrl;
    }
}
