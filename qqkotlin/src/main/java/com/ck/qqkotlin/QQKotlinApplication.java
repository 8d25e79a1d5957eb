/*
 * Starts the Spring Boot application with scheduling enabled, so the @Scheduled methods in its
 * components run, then prints a startup banner.
 */
package com.ck.qqkotlin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class QQKotlinApplication {

    public static void main(String[] args) {
        SpringApplication.run(QQKotlinApplication.class, args);
        System.out.println("(♥◠‿◠)ﾉﾞ   启动成功   ლ(´ڡ`ლ)ﾞ");

    }

}
