/*
 * Wraps one RocketMQListener in an ONS push consumer. The setters supply the connection settings,
 * topic, group and listener first. start then resolves the listener's message type and creates,
 * subscribes and starts the consumer. destroy shuts the consumer down when the bean is disposed.
 * Each body is decoded as UTF-8 and either passed as-is to a String listener or parsed from JSON
 * into the listener's type. A listener that returns normally commits the message, and one that
 * throws has it redelivered later.
 */
package com.brivitra.microservice.rocketmq.support;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.brivitra.microservice.rocketmq.annotation.RocketMQMessageListener;
import com.brivitra.microservice.rocketmq.core.RocketMQListener;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.ResolvableType;

/**
 * <p>
 * Description:监听容器，为一个RocketMQListener创建ONS消费者，把消息转换为监听器的类型后交给onMessage
 * </p>
 */
public class DefaultRocketMQListenerContainer implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultRocketMQListenerContainer.class);

    private String nameServer;

    private String accessKey;

    private String secretKey;

    private String topic;

    private String consumerGroup;

    @SuppressWarnings("rawtypes")
    private RocketMQListener rocketMQListener;

    private RocketMQMessageListener rocketMQMessageListener;

    /**
     * Created only in start; it stays null until then.
     */
    private Consumer consumer;

    @SuppressWarnings("unchecked")
    public void start() {
        // AopUtils.getTargetClass looks past a proxy to the real class. ResolvableType then finds
        // the type argument given to RocketMQListener, for example Order for OrderListener. It
        // falls back to Object when that type cannot be resolved.
        Class<?> messageType = ResolvableType.forClass(AopUtils.getTargetClass(rocketMQListener))
                .as(RocketMQListener.class).getGeneric(0).resolve(Object.class);
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.GROUP_ID, consumerGroup);
        properties.put(PropertyKeyConst.AccessKey, accessKey);
        properties.put(PropertyKeyConst.SecretKey, secretKey);
        properties.put(PropertyKeyConst.NAMESRV_ADDR, nameServer);
        consumer = ONSFactory.createConsumer(properties);
        // The * expression matches every tag, so a message sent to text-topic:tag still reaches
        // the text listener.
        consumer.subscribe(topic, "*", (message, context) -> {
            String text = new String(message.getBody(), StandardCharsets.UTF_8);
            try {
                // Only an exact String type skips JSON. A parse failure throws like a listener
                // failure and ends in the same catch.
                rocketMQListener.onMessage(String.class == messageType ? text : JSON.parseObject(text, messageType));
                return Action.CommitMessage;
            } catch (Exception e) {
                log.warn("消费消息失败，稍后重试。topic:{}, msgId:{}", topic, message.getMsgID(), e);
                // The message is not committed, so the broker delivers it again later.
                return Action.ReconsumeLater;
            }
        });
        // The subscription is registered before the consumer starts, so it is in place when
        // delivery begins.
        consumer.start();
        log.info("监听容器已启动，topic:{}, consumerGroup:{}", topic, consumerGroup);
    }

    @Override
    public void destroy() {
        // destroy may run for a container whose start never ran, and then there is no consumer to
        // shut down.
        if (consumer != null) {
            consumer.shutdown();
        }
    }

    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    @SuppressWarnings("rawtypes")
    public void setRocketMQListener(RocketMQListener rocketMQListener) {
        this.rocketMQListener = rocketMQListener;
    }

    public void setRocketMQMessageListener(RocketMQMessageListener rocketMQMessageListener) {
        this.rocketMQMessageListener = rocketMQMessageListener;
    }
}
