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

/** Needs the Redis that .ci/run starts on 127.0.0.1:6379. */
@SpringBootTest(classes = RedisReactiveCacheProviderTest.App.class)
class RedisReactiveCacheProviderTest {

  @EnableAutoConfiguration
  static class App {}

  @Autowired
  private ReactiveCacheProvider provider;

  @Autowired
  private ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

  @Test
  void savedValueIsLookedUpUnderItsOwnCacheName() {
    assertTrue(provider.save("key", "one", "first", Duration.ofMinutes(1)).block());
    provider.save("key", "two", "second", Duration.ofMinutes(1)).block();
    assertEquals("one", provider.lookup("key", "first").block());
    assertEquals("two", provider.lookup("key", "second").block());
    assertNull(provider.lookup("never-saved", "first").block());
  }

  @Test
  void keyLivesForTheDurationGiven() {
    provider.save("ttl", 1, "first", Duration.ofSeconds(100)).block();
    long seconds = reactiveRedisTemplate.getExpire("first::ttl").block().getSeconds();
    assertTrue(seconds > 90 && seconds <= 100, "ttl " + seconds);
  }
}
