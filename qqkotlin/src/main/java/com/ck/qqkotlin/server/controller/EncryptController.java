/*
 * Encrypts a query-string value with MyStringEncryptor, keyed from the ENCRYPTORP environment
 * variable, and wraps the result as ENC(...) for pasting into a Jasypt-encrypted configuration
 * property.
 */
package com.ck.qqkotlin.server.controller;

import com.ck.qqkotlin.server.env.MyStringEncryptor;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EncryptController {

    /**
     * Jasypt加密配置文件中的敏感数据
     */
    @GetMapping("/encrypt")
    public String encrypt(String text) {
        // A new encryptor is built on every request, so the variable is read each time.
        StringEncryptor encryptor = new MyStringEncryptor(System.getenv("ENCRYPTORP"));
        return String.format("ENC(%s)", encryptor.encrypt(text));
    }

}
