package com.brivitra.microservice.rocketmq.core;

/**
 * Callback implemented by beans annotated with RocketMQMessageListener;
 * ListenerContainerConfiguration builds a container for each.
 */
public interface RocketMQListener<T> {
    /**
     * 收到对应topic的消息的回调
     *
     * @param message 消息
     */
    void onMessage(T message);
}
