/*
 * Converts a Spring Message into an ONS message by splitting the destination into topic and tag
 * and turning the payload into body bytes.
 */
package com.brivitra.microservice.rocketmq.support;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import org.springframework.messaging.Message;

/**
 * <p>
 * Description:RocketMQ工具类
 * </p>
 */
public final class RocketMQUtil {

    /**
     * 转换为ONS消息；destination为 topic 或 topic:tags，String按UTF-8、byte[]原样、其他对象按JSON
     */
    public static com.aliyun.openservices.ons.api.Message convertToRocketMessage(String destination, Message<?> message) {
        // Limit 2 splits only at the first colon. text-topic:tag gives topic text-topic and tag
        // tag, a:b:c gives tag b:c, and no colon leaves the tag null.
        String[] topicAndTags = destination.split(":", 2);
        Object payload = message.getPayload();
        byte[] body;
        if (payload instanceof String) {
            body = ((String) payload).getBytes(StandardCharsets.UTF_8);
        } else if (payload instanceof byte[]) {
            body = (byte[]) payload;
        } else {
            // Any other payload, such as an Order, becomes fastjson JSON bytes. A listener
            // container can parse these back into the listener's type.
            body = JSON.toJSONBytes(payload);
        }
        return new com.aliyun.openservices.ons.api.Message(topicAndTags[0], topicAndTags.length > 1 ? topicAndTags[1] : null, body);
    }
}
