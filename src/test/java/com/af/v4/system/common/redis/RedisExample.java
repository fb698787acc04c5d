/*
 * Spring configuration whose component scan of the redis package yields a RedisService, plus a
 * single-server RedissonClient bean for it to use. The main method builds the context, then writes
 * and reads a JSON value, writes and reads a hash, and runs a value under a lock.
 */
package com.af.v4.system.common.redis;

import java.util.Map;

import org.json.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 调用方示例：组件扫描得到 RedisService，并提供 RedissonClient
 */
@Configuration
@ComponentScan("com.af.v4.system.common.redis")
public class RedisExample {

    /**
     * destroyMethod makes the context call shutdown on the client when it closes, so the
     * try-with-resources in main also releases Redisson's connections and threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        Config config = new Config();
        // The server address comes from the redis.address system property when set, otherwise the
        // local default, so the same code can target another server without changes.
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    public static void main(String[] args) throws InterruptedException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisExample.class)) {
            RedisService redisService = context.getBean(RedisService.class);
            // The expiry 60 is in seconds, as the test suite shows by reading back a remaining TTL
            // of at most 60 000 ms.
            redisService.set("example:json", new JSONObject().put("name", "redis"), 60);
            System.out.println("get: " + redisService.get("example:json"));
            redisService.setHash("example:hash", Map.of("a", 1, "b", 2), 60);
            System.out.println("getHash: " + redisService.getHash("example:hash"));
            // lock returns the supplier's value, so this prints 42.
            System.out.println("lock: " + redisService.lock("example", () -> 6 * 7));
        }
    }
}
