/*
 * Integration tests that drive RedisService against a live Redis server, using the RedissonClient
 * built by RedisExample. One client and one service are shared by every test: they are created
 * once before the first test and shut down after the last. Tests write through the service, then
 * check results either through the service or directly through the Redisson client, which exposes
 * TTLs and lock state. Keys under test: left by earlier runs are wiped at startup.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;

class RedisServiceTest {

    static RedissonClient client;
    static RedisService redisService;

    @BeforeAll
    static void connect() {
        // The bean method is called directly, outside any Spring context, so no destroyMethod hook
        // runs and shutdown must be called explicitly after all tests.
        client = new RedisExample().redissonClient();
        // Clearing test:* first keeps exact checks, such as the key set in getKeys, free of
        // leftovers from earlier runs.
        client.getKeys().deleteByPattern("test:*");
        redisService = new RedisService(client);
    }

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    @Test
    void setAndGet() {
        redisService.set("test:json", new JSONObject().put("a", 1));
        // The type argument of get only selects the cast of the returned value, so the caller must
        // match what was stored.
        assertEquals(1, redisService.<JSONObject>get("test:json").getInt("a"));
        redisService.set("test:array", new JSONArray().put("x"));
        assertEquals("x", redisService.<JSONArray>get("test:array").getString(0));
        // Text holding valid JSON comes back parsed, so {"b":2} yields an object with b = 2.
        redisService.set("test:text", "{\"b\":2}");
        assertEquals(2, redisService.<JSONObject>get("test:text").getInt("b"));
        redisService.set("test:plain", "{plain");
        assertEquals("{plain", redisService.get("test:plain"));
        redisService.set("test:number", 5);
        assertEquals(5, (Integer) redisService.get("test:number"));
        // Unlike {plain, text wrapped in braces that is not valid JSON makes get itself throw, so
        // the failure shows on read, not on write.
        redisService.set("test:bad", "{bad}");
        assertThrows(JSONException.class, () -> redisService.get("test:bad"));
    }

    @Test
    void setWithExpiry() {
        redisService.set("test:ttl", "v", 60);
        long ttl = client.getBucket("test:ttl").remainTimeToLive();
        assertTrue(ttl > 0 && ttl <= 60_000);
        // An expiry of 0 stores the key with no TTL, which Redisson reports as -1.
        redisService.set("test:ttlZero", "v", 0);
        assertEquals(-1, client.getBucket("test:ttlZero").remainTimeToLive());
        // The expiry is passed as an object: null throws NullPointerException and non-numeric text
        // throws NumberFormatException.
        assertThrows(NullPointerException.class, () -> redisService.set("test:ttlNull", "v", null));
        assertThrows(NumberFormatException.class, () -> redisService.set("test:ttlBad", "v", "soon"));
    }

    @Test
    void hasKeyAndDelete() {
        redisService.set("test:del1", 1);
        redisService.set("test:del2", 2);
        // A key outside test:, used to show that a JSONArray holding the number 12 makes
        // deleteList remove the key named 12.
        redisService.set("12", 3);
        assertTrue(redisService.hasKey("test:del1"));
        redisService.delete("test:del1");
        assertFalse(redisService.hasKey("test:del1"));
        redisService.deleteList(List.of("test:del2"));
        assertFalse(redisService.hasKey("test:del2"));
        redisService.deleteList(new JSONArray().put(12));
        assertFalse(redisService.hasKey("12"));
    }

    @Test
    void getKeys() {
        redisService.set("test:keys:a", 1);
        redisService.set("test:keys:b", 2);
        redisService.set("test:other", 3);
        Set<String> keys = new HashSet<>();
        // Collecting into a set makes the check independent of scan order and confirms test:other
        // is excluded.
        redisService.getKeys("test:keys:*").forEach(keys::add);
        assertEquals(Set.of("test:keys:a", "test:keys:b"), keys);
    }

    @Test
    void setHashMergesAndExpiresWholeHash() {
        redisService.setHash("test:hash", Map.of("a", 1));
        // The second call merges field b into the existing hash rather than replacing it, and its
        // expiry covers the whole hash, including field a written without one.
        redisService.setHash("test:hash", Map.of("b", 2), 60);
        assertEquals(Map.of("a", 1, "b", 2), redisService.getHash("test:hash").toMap());
        assertTrue(client.getMap("test:hash").remainTimeToLive() > 0);
    }

    @Test
    void getHash() {
        redisService.setHash("test:getHash", Map.of("k", "v"));
        assertEquals("v", redisService.getHash("test:getHash").getString("k"));
        assertEquals("v", redisService.getHash("test:getHash", "k"));
    }

    @Test
    void changeHashKey() {
        redisService.setHashKey("test:hashKey", "k", 7);
        assertTrue(redisService.hasHashKey("test:hashKey", "k"));
        redisService.deleteHashKey("test:hashKey", "k");
        assertFalse(redisService.hasHashKey("test:hashKey", "k"));
    }

    @Test
    void syncLockRunsAndFrees() {
        // The lock name is the key prefixed with LOCK-; the callback runs while the current thread
        // holds it, and its value is returned.
        assertEquals("done", redisService.syncLock("test:sync", () -> {
            assertTrue(client.getLock("LOCK-test:sync").isHeldByCurrentThread());
            return "done";
        }));
        // Once syncLock returns, the lock is released without the callback unlocking it.
        assertFalse(client.getLock("LOCK-test:sync").isLocked());
    }

    @Test
    void lockRunsRunnableAndSupplier() throws InterruptedException {
        AtomicBoolean ran = new AtomicBoolean();
        redisService.lock("test:lock", () -> ran.set(true));
        assertTrue(ran.get());
        // lock accepts both a Runnable and a Supplier, and after either call the lock is free
        // again.
        assertEquals(42, redisService.lock("test:lock", () -> 42));
        assertFalse(client.getLock("LOCK-test:lock").isLocked());
    }

    @Test
    void lockGivesUpWhileSyncLockHolds() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder thread keeps LOCK-test:busy until release is counted down, or for at most 10
        // seconds.
        Thread holder = new Thread(() -> redisService.syncLock("test:busy", () -> {
            held.countDown();
            try {
                return release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }));
        holder.start();
        // Waiting on held guarantees the lock is taken before the competing call, so lock cannot
        // win the race.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        InterruptedException e = assertThrows(InterruptedException.class,
                () -> redisService.lock("test:busy", 1, 5, () -> "never"));
        assertEquals("操作失败，该数据受锁保护中。", e.getMessage());
        // Releasing and joining the holder lets syncLock free the lock before the shared client is
        // shut down.
        release.countDown();
        holder.join();
    }

    @Test
    void topicDeliversMessages() throws InterruptedException {
        CountDownLatch received = new CountDownLatch(1);
        RTopic topic = redisService.getTopic("test:topic");
        // The listener must be registered before publish, since Redis pub/sub keeps no messages
        // for late subscribers.
        topic.addListener(String.class, (channel, message) -> {
            if (message.equals("hello")) {
                received.countDown();
            }
        });
        topic.publish("hello");
        // Delivery happens on a Redisson thread, so the latch hands the result back to the test
        // with a 10 second cap.
        assertTrue(received.await(10, TimeUnit.SECONDS));
    }
}
