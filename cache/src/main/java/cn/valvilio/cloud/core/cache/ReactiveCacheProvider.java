/*
 * Declares a reactive key-value cache split into named caches, whose lookup and save calls return
 * Mono results.
 */
package cn.valvilio.cloud.core.cache;

import cn.valvilio.cloud.core.cache.model.CacheType;

import java.time.Duration;

import reactor.core.publisher.Mono;

public interface ReactiveCacheProvider {

  /**
   * Implementations report Redis unless they override this.
   */
  default CacheType cacheType() {
    return CacheType.REDIS;
  }

  Mono<Object> lookup(final Object key, final String cacheName);

  Mono<Boolean> save(
      final Object key, final Object value, final String cacheName, final Duration duration);
}
