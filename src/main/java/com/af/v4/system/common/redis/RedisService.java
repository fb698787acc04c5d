/*
 * Wraps a Redisson client as a Spring component that offers key/value buckets, hash maps,
 * distributed locks, key lookup by pattern and pub/sub topics. Buckets written by set and read by
 * get use the Jackson JSON codec. org.json objects are stored as their text and rebuilt on read
 * when the text is wrapped in braces or brackets. Hash methods call getMap without a codec, so
 * they use the client's configured default. Both lock families prefix the key with "LOCK-", so
 * syncLock and lock on the same key contend for one Redis lock.
 */
package com.af.v4.system.common.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RBucket;
import org.redisson.api.RKeys;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RedisService {

    private final static Logger LOGGER = LoggerFactory.getLogger(RedisService.class);

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 写入数据
     *
     * @key 数据key
     * @value 模型数据
     */
    public <T> void set(String key, T value) {
        set(key, value, -1);
    }

    /**
     * 写入数据
     *
     * @key 数据key
     * @value 模型数据
     * @timeoutSec 超时时间-秒
     */
    public <T> void set(String key, T value, Object timeoutSec) {
        T realValue;
        // JSON objects and arrays are stored as their string text, which get parses back; any
        // other value goes to the codec unchanged.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            realValue = value.toString() != null ? (T) value.toString() : value;
        } else {
            realValue = value;
        }
        // The timeout is parsed from its string form, so an Integer, a Long or a string such as
        // "30" all work, while a non-numeric value throws NumberFormatException.
        long realTimeout = Long.parseLong(timeoutSec.toString());
        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Zero or a negative value, such as the -1 from the two-argument overload, stores without
        // expiry; 60 gives a 60-second TTL.
        if (realTimeout > 0) {
            rBucket.set(realValue, Duration.ofSeconds(realTimeout));
        } else {
            rBucket.set(realValue);
        }
    }

    /**
     * 写入 hash 数据
     *
     * @hashKey map的key
     * @value map数据
     */
    public <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 写入 hash 数据
     *
     * @hashKey map的key
     * @value map数据
     * @timeoutSec 超时时间-秒
     */
    public <T> void setHash(String hashKey, Map<String, T> value, Object timeoutSec) {
        long realTimeout = Long.parseLong(timeoutSec.toString());
        RMap<String, T> rMap = redissonClient.getMap(hashKey);
        // putAll merges into any existing hash, so fields absent from value are kept.
        rMap.putAll(value);
        // expire applies to the whole hash. A non-positive timeout leaves the hash's existing TTL
        // untouched.
        if (realTimeout > 0) {
            rMap.expire(Duration.ofSeconds(realTimeout));
        }
    }

    /**
     * 获取 hash 数据
     *
     * @return hash数据
     * @hashKey map的key
     */
    public JSONObject getHash(String hashKey) {
        // Copies every entry of the Redis hash into a new JSONObject; a missing hash yields an
        // empty object.
        return new JSONObject(redissonClient.getMap(hashKey));
    }

    /**
     * 获取 hash 指定key的值
     *
     * @return 指定key的值
     * @hashKey map的key
     * @key 指定key
     */
    public <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        // Returns null when the field is absent; the result is cast unchecked to the caller's T.
        return map.get(key);
    }

    /**
     * 设置 hash 指定key
     *
     * @hashKey map的key
     * @key 指定key
     * @value 数据
     */
    public <T> void setHashKey(String hashKey, String key, T value) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        map.put(key, value);
    }

    /**
     * 删除 hash 指定key
     *
     * @hashKey map的key
     * @key 指定key
     */
    public void deleteHashKey(String hashKey, String key) {
        redissonClient.getMap(hashKey).remove(key);
    }

    /**
     * hash 中是否存在指定key
     *
     * @return 存在状态
     * @hashKey map的key
     * @key 指定key
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return redissonClient.getMap(hashKey).containsKey(key);
    }

    /**
     * 获取锁并执行操作
     *
     * @param key      lockKey
     * @param supplier 操作
     * @return 操作结果
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        return syncLock(key, 30, supplier);
    }

    /**
     * 获取锁并执行操作
     *
     * @param key       lockKey
     * @param leaseTime 时效
     * @param supplier  操作
     * @return 操作结果
     */
    public <T> T syncLock(String key, Integer leaseTime, Supplier<T> supplier) {
        RLock lock = redissonClient.getLock("LOCK-" + key);
        try {
            // Blocks with no wait limit until the lock is free. The lock auto-releases after
            // leaseTime seconds, even if the supplier is still running.
            lock.lock(leaseTime, TimeUnit.SECONDS);
            return supplier.get();
        } finally {
            // The ownership check skips unlock when the lease has already expired, since Redisson
            // rejects unlock by a thread that does not hold the lock.
            if (null != lock && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void lock(String key, Runnable runnable) throws InterruptedException {
        // Defaults: wait at most 5 seconds, lease for 20 seconds.
        lock(key, 5, 20, runnable);
    }

    public void lock(String key, Integer waitTime, Integer leaseTime, Runnable runnable)
            throws InterruptedException {
        // Adapts the Runnable to a Supplier returning null, so one implementation serves both
        // forms.
        lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    public <T> T lock(String key, Supplier<T> supplier) throws InterruptedException {
        return lock(key, 5, 20, supplier);
    }

    public <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) throws InterruptedException {
        RLock lock = redissonClient.getLock("LOCK-" + key);
        try {
            // waitTime: 最長等待鎖時間, leaseTime: 自動釋放鎖時間
            boolean isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            // tryLock returns false once waitTime elapses; that timeout is reported as an
            // InterruptedException, the same type as a real interrupt.
            if (!isLock) {
                // 等待鎖資源被釋放，如果超過了等待時間仍沒有獲得鎖，則報出 "鎖定中" 提示
                throw new InterruptedException("操作失败，该数据受锁保护中。");
            }
            return supplier.get();
        } catch (InterruptedException e) {
            // Logs the prefixed name, for example "LOCK-order1". Exceptions thrown by the supplier
            // are not caught here and pass through the finally block.
            LOGGER.error("分布式锁：{}获取失败", lock.getName());
            throw e;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * 获取数据
     *
     * @param key 数据key
     * @return 数据
     */
    public <T> T get(String key) {
        RBucket<T> bucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        T result = bucket.get();

        T realValue = result;
        // Only strings wrapped in braces or brackets are parsed, so "hello" comes back unchanged.
        // A plain String stored by set that looks like JSON also comes back as a JSONObject or
        // JSONArray. A missing key returns null.
        if (result instanceof String resultStr) {
            if (resultStr.startsWith("{") && resultStr.endsWith("}")) {
                realValue = (T) new JSONObject(resultStr);
            } else if (resultStr.startsWith("[") && resultStr.endsWith("]")) {
                realValue = (T) new JSONArray(resultStr);
            }
        }
        return realValue;
    }

    /**
     * 缓存是否存在
     *
     * @param key 数据key
     * @return 存在状态
     */
    public boolean hasKey(String key) {
        return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * 删除缓存
     *
     * @param key 数据key
     */
    public void delete(String key) {
        redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * 删除缓存
     *
     * @param keys 数据keys
     */
    public void deleteList(Iterable<String> keys) {
        // Issues one delete call per key.
        keys.forEach(this::delete);
    }

    public void deleteList(JSONArray keys) {
        List<String> deleteIds = new ArrayList<>(keys.length());
        // Each element is converted with toString, so the number 12 becomes the key "12".
        keys.forEach(item -> deleteIds.add(item.toString()));
        deleteList(deleteIds);
    }

    /**
     * 获取Key列表
     *
     * @param pattern 通配符匹配Key
     * @return key列表
     */
    public Iterable<String> getKeys(String pattern) {
        RKeys keys = redissonClient.getKeys();
        // The pattern uses Redis glob syntax, for example "user:*".
        return keys.getKeysByPattern(pattern);
    }

    public RTopic getTopic(String topicName) {
        // Topic messages use the same JSON codec as the buckets.
        return redissonClient.getTopic(topicName, JsonJacksonCodec.INSTANCE);
    }
}
