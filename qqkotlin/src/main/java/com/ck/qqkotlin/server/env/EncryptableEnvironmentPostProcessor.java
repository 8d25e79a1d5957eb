/*
 * Before the application context starts, scans each map-backed property source for values written
 * as ENC(...) and decrypts them with a password-based encryptor keyed from the ENCRYPTORP
 * environment variable. Any source with at least one successful decryption is swapped for a
 * rebuilt read-only copy; other sources stay as they were. A value that fails to decrypt is
 * printed with its key and is left out of any rebuilt copy.
 */
package com.ck.qqkotlin.server.env;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.jasypt.encryption.StringEncryptor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class EncryptableEnvironmentPostProcessor implements EnvironmentPostProcessor {
  
  /**
   * Built once per instance, so the password is read from the environment when the post-processor
   * is created.
   */
  private final StringEncryptor encryptor = new MyStringEncryptor(loadPassword());
  
  private static String loadPassword() {
    return System.getenv("ENCRYPTORP");
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void postProcessEnvironment(
      ConfigurableEnvironment environment, SpringApplication application) {
    MutablePropertySources sources = environment.getPropertySources();
    for (PropertySource<?> source : sources) {
      if (source instanceof MapPropertySource mapPropertySource) {
        Map<String, Object> valueMap = new HashMap<>();
        boolean isModify = false;
        Map<String, Object> sourceMap = mapPropertySource.getSource();
        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
          Object value = entry.getValue();
          // Null values are not copied, so they are absent from a rebuilt source.
          if (null != value) {
            String strVal = String.valueOf(value);
            if (strVal.startsWith("ENC(") && strVal.endsWith(")")) {
              try {
                // Drops the four-character prefix and the closing parenthesis, so "ENC(abc)"
                // yields "abc".
                String encryptedPart = strVal.trim().substring(4, strVal.length() - 1);
                String decryptedStr = encryptor.decrypt(encryptedPart);
                valueMap.put(entry.getKey(), decryptedStr);
                isModify = true;
              } catch (Exception e) {
                System.out.println("解密失败 => " + entry.getKey() + ": " + strVal);
                e.printStackTrace();
              }
            } else {
              valueMap.put(entry.getKey(), value);
            }
          }
        }
        // Replacing under the same name keeps the source's position, and so its precedence among
        // the other sources.
        if (isModify) {
          OriginTrackedMapPropertySource trackedSource =
              new OriginTrackedMapPropertySource(source.getName(), UnmodifiableMap.decorate(valueMap));
          sources.replace(source.getName(), trackedSource);
        }
      }
    }
  }
}
