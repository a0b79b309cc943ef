/*
 * Turns each Spring bean annotated with RocketMQMessageListener into its own
 * DefaultRocketMQListenerContainer bean at startup. Once all singletons exist,
 * afterSingletonsInstantiated collects the annotated beans and hands each one to
 * registerContainer. registerContainer checks that the bean implements RocketMQListener and builds
 * a bean definition from the connection settings in RocketMQProperties plus the annotation's topic
 * and consumer group. It then registers that definition under a numbered name and fetches it at
 * once, so the container's start method runs. The counter is the only state shared across
 * registrations, and it keeps container names distinct.
 */
package com.brivitra.microservice.rocketmq.autoconfigure;

import com.brivitra.microservice.rocketmq.annotation.RocketMQMessageListener;
import com.brivitra.microservice.rocketmq.core.RocketMQListener;
import com.brivitra.microservice.rocketmq.support.DefaultRocketMQListenerContainer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;

/**
 * <p>
 * Description:lister容器配置类
 * </p>
 *
 * @see DefaultRocketMQListenerContainer
 */
@Configuration
public class ListenerContainerConfiguration implements ApplicationContextAware, SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(ListenerContainerConfiguration.class);

    private ConfigurableApplicationContext applicationContext;

    /**
     * Supplies the suffix for container bean names: incrementAndGet yields 1 for the first
     * container and 2 for the next, so names never repeat within one context.
     */
    private AtomicLong counter = new AtomicLong(0);

    private StandardEnvironment environment;

    private RocketMQProperties properties;

    public ListenerContainerConfiguration(StandardEnvironment environment, RocketMQProperties properties) {
        this.environment = environment;
        this.properties = properties;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast requires a configurable context; registerContainer narrows it further to
        // GenericApplicationContext, and a context of another type fails that cast with
        // ClassCastException.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Runs once every singleton exists, so all listener beans carrying the annotation can be
        // found here; each container registered below is created, and so started, right away.
        Map<String, Object> beans = this.applicationContext.getBeansWithAnnotation(RocketMQMessageListener.class);
        beans.forEach(this::registerContainer);
    }


    private void registerContainer(String beanName, Object bean) {
        // Unwraps AOP proxies so the annotation is read from the real class, since a proxy class
        // need not carry it.
        Class<?> clazz = AopUtils.getTargetClass(bean);
        if (!RocketMQListener.class.isAssignableFrom(bean.getClass())) {
            log.error("参数错误，bean必须为RocketMQMessageListener类型");
            throw new IllegalStateException(clazz + "is not instance of " + RocketMQListener.class.getName());
        }

        RocketMQMessageListener annotation = clazz.getAnnotation(RocketMQMessageListener.class);

        BeanDefinitionBuilder beanBuilder = BeanDefinitionBuilder.rootBeanDefinition(DefaultRocketMQListenerContainer.class);
        beanBuilder.addPropertyValue("nameServer", properties.getNameServer());
        beanBuilder.addPropertyValue("accessKey", properties.getAccessKey());
        beanBuilder.addPropertyValue("secretKey", properties.getSecretKey());
        // Placeholders in the topic and consumer group are filled from the environment; an
        // unresolvable placeholder is left as written rather than raising an error.
        beanBuilder.addPropertyValue("topic", environment.resolvePlaceholders(annotation.topic()));
        beanBuilder.addPropertyValue("consumerGroup", environment.resolvePlaceholders(annotation.consumerGroup()));
        beanBuilder.addPropertyValue("rocketMQListener", bean);
        beanBuilder.addPropertyValue("rocketMQMessageListener", annotation);
        // Spring calls start while initializing the container bean, which happens in the getBean
        // call below.
        beanBuilder.setInitMethodName("start");

        AbstractBeanDefinition beanDefinition = beanBuilder.getBeanDefinition();
        // For example, the third container registered is named after the container class followed
        // by _3.
        String containerBeanName = String.format("%s_%s", DefaultRocketMQListenerContainer.class.getName(), counter.incrementAndGet());

        GenericApplicationContext genericApplicationContext = (GenericApplicationContext) applicationContext;
        genericApplicationContext.registerBeanDefinition(containerBeanName, beanDefinition);
        // Fetching the bean forces it to be created immediately, and so runs start. A definition
        // added after singleton instantiation would otherwise stay uncreated until something
        // requested it.
        genericApplicationContext.getBean(containerBeanName, DefaultRocketMQListenerContainer.class);
        log.info("Register the listener to container, listenerBeanName:{}. containerBeanName:{}", beanName, containerBeanName);

    }
}
