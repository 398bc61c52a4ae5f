/*
 * Lists the two cache kinds a provider can report: Redis or local.
 */
package cn.valvilio.cloud.core.cache.model;

public enum CacheType {

    REDIS,
    LOCAL,;
}
