/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package com.brivitra.microservice.config.redis;

public class RedisClusterConfigure {
}
