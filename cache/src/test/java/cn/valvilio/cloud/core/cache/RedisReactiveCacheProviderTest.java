/*
 * Checks, against a running Redis and auto-configured beans, three things: the provider keeps one
 * value per cache name for the same key, reads a missing key as null, and sets the requested
 * expiry.
 */
package cn.valvilio.cloud.core.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.ReactiveRedisTemplate;

@SpringBootTest(classes = RedisReactiveCacheProviderTest.class)
@EnableAutoConfiguration
class RedisReactiveCacheProviderTest {

  @Autowired
  private ReactiveCacheProvider provider;

  @Autowired
  private ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

  @Test
  void savedValueIsLookedUpUnderItsOwnCacheNameForTheDurationGiven() {
    assertTrue(provider.save("key", "one", "first", Duration.ofSeconds(100)).block());
    // Same key under a second cache name, which must not overwrite "one".
    provider.save("key", "two", "second", Duration.ofSeconds(100)).block();
    assertEquals("one", provider.lookup("key", "first").block());
    assertEquals("two", provider.lookup("key", "second").block());
    assertNull(provider.lookup("never-saved", "first").block());
    // Reads the expiry by the raw composed key, so this also pins the cacheName::key format.
    long seconds = reactiveRedisTemplate.getExpire("first::key").block().getSeconds();
    // Up to ten seconds may pass between save and read, so a 100-second expiry must read back as
    // 91 to 100.
    assertTrue(seconds > 90 && seconds <= 100);
  }
}
