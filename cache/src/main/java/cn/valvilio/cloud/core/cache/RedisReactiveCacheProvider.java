/*
 * Stores and reads values in Redis through a reactive template. Each key is prefixed with its
 * cache name, so equal keys in different caches never collide.
 */
package cn.valvilio.cloud.core.cache;

import java.time.Duration;

import org.springframework.data.redis.core.ReactiveRedisTemplate;

import reactor.core.publisher.Mono;

/**
 * Keeps each value in Redis under the key cacheName::key; registered for callers as an
 * auto-configuration.
 */
public class RedisReactiveCacheProvider implements ReactiveCacheProvider {

  private final ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate;

  public RedisReactiveCacheProvider(final ReactiveRedisTemplate<Object, Object> reactiveRedisTemplate) {
    this.reactiveRedisTemplate = reactiveRedisTemplate;
  }

  @Override
  public Mono<Object> lookup(final Object key, final String cacheName) {
    // Completes empty when the entry is missing or has expired, and block() turns that into null.
    return reactiveRedisTemplate.opsForValue().get(cacheName + "::" + key);
  }

  @Override
  public Mono<Boolean> save(
      final Object key, final Object value, final String cacheName, final Duration duration) {
    // The duration becomes the entry's Redis expiry, set in the same write as the value.
    return reactiveRedisTemplate.opsForValue().set(cacheName + "::" + key, value, duration);
  }
}
