/*
 * Runtime annotation on a RocketMQListener bean class naming the topic and consumer group its
 * listener container uses. Either value may be a ${...} placeholder with a default.
 * OrderListener's ${order.topic:order-topic} in the tests is one such value.
 */
package com.brivitra.microservice.rocketmq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Description:标记RocketMQListener的bean，为其创建监听容器；topic与consumerGroup可使用${...}占位符
 * </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RocketMQMessageListener {

    String topic();

    String consumerGroup();
}
