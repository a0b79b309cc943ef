/*
 * Chooses whether the default configuration import includes the Redis cluster setup.
 */
package com.brivitra.microservice.config;

public enum ConfigureTypeEnum {
    /**
     * 全部配置
     */
    ALL,
    /**
     * 非REDIS配置
     */
    NON_REDIS
}
