/*
 * Sends Spring messaging Message objects to RocketMQ topics through an ONS Producer in three
 * modes: synchronous with a retry loop and an optional delay, asynchronous with retries driven by
 * failure callbacks, and one-way. Each public send first rejects a null message or payload, then
 * converts the message with RocketMQUtil. Attempt limits come from the nested producer settings of
 * RocketMQProperties and default to one attempt when those settings are null. afterPropertiesSet
 * starts the producer, so it must run before any send, and destroy shuts it down. doSend routes
 * the generic template send path to syncSend.
 */
package com.brivitra.microservice.rocketmq.core;

import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.brivitra.microservice.rocketmq.autoconfigure.RocketMQProperties;
import com.brivitra.microservice.rocketmq.support.RocketMQUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.core.AbstractMessageSendingTemplate;
import org.springframework.util.Assert;

/**
 * <p>
 * Description：RocketMQ模板类
 * </p>
 */
public class RocketMQTemplate extends AbstractMessageSendingTemplate<String> implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(RocketMQTemplate.class);

    private final Producer producer;

    private final RocketMQProperties properties;

    public RocketMQTemplate(Producer producer, RocketMQProperties properties) {
        this.producer = producer;
        this.properties = properties;
    }

    /**
     * 发送同步消息
     *
     * @param destination topic
     * @param message     消息
     * @return 返回发送结果
     */
    public SendResult syncSend(String destination, Message<?> message) {
        // A delay of zero sets no start delivery time, so the message can be delivered
        // immediately.
        return syncSend(destination, message, 0);
    }

    /**
     * 发送延时同步消息
     *
     * @param destination topic
     * @param message     消息
     * @param delayTime   延时时间，毫秒
     * @return 返回发送结果
     */
    public SendResult syncSend(String destination, Message<?> message, int delayTime) {

        if (Objects.isNull(message) || Objects.isNull(message.getPayload())) {
            log.error("发送同步消息失败，未传递消息。destination:{}, message is null.", destination);
            throw new IllegalArgumentException("message and message.payload cannot be null");
        }

        // Start point for the cost shown in the debug log; that cost includes conversion and any
        // failed attempts before the successful one.
        long now = System.currentTimeMillis();
        com.aliyun.openservices.ons.api.Message rocketMsg = RocketMQUtil.convertToRocketMessage(destination, message);

        if (delayTime > 0) {
            // 投递时间为绝对时间戳
            rocketMsg.setStartDeliverTime(System.currentTimeMillis() + delayTime);
        }

        // Counts attempts, not extra retries: a value of 3 allows up to three sends, and zero or a
        // negative value skips the loop and throws straight away.
        int retryTimesWhenSendFailed = 1;

        RocketMQProperties.Producer producerConfig = properties.getProducer();
        if (Objects.nonNull(producerConfig)) {
            retryTimesWhenSendFailed = producerConfig.getRetryTimesWhenSendFailed();
        }

        // Every attempt resends the same converted message, and the first success returns. The
        // attempt index in the logs counts from 0, so the last of three attempts logs as 2/3.
        for (int i = 0; i < retryTimesWhenSendFailed; i++) {
            try {
                SendResult sendResult = producer.send(rocketMsg);
                long costTime = System.currentTimeMillis() - now;
                if (log.isDebugEnabled()) {
                    log.debug("发送成功! time:{}/{}, cost time:{} ms, msgId: {}", i, retryTimesWhenSendFailed, costTime, sendResult.getMessageId());
                }
                return sendResult;
            } catch (Exception e) {
                log.warn("第 {}/{} 次发送消息失败", i, retryTimesWhenSendFailed, e);
            }

        }

        // Reached only when every attempt threw or no attempt was made.
        throw new MessagingException("消息发送失败");
    }

    /**
     * 异步发送消息
     *
     * @param destination topic
     * @param message     消息
     * @param callback    发送结果回调
     */
    public void asyncSend(String destination, Message<?> message, SendCallback callback) {
        if (Objects.isNull(message) || Objects.isNull(message.getPayload())) {
            log.error("发送异步消息失败，未传递消息。destination:{}, message is null.", destination);
            throw new IllegalArgumentException("message and message.payload cannot be null");
        }
        com.aliyun.openservices.ons.api.Message rocketMsg = RocketMQUtil.convertToRocketMessage(destination, message);
        // The counter starts at 1 because this call is the first attempt.
        asyncSend(rocketMsg, callback, 1);
    }

    private void asyncSend(com.aliyun.openservices.ons.api.Message message, SendCallback callback, int times) {
        producer.sendAsync(message, new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                // A null callback is allowed; success results and final failures are then dropped
                // silently.
                if (Objects.nonNull(callback)) {
                    callback.onSuccess(sendResult);
                }
            }

            @Override
            public void onException(OnExceptionContext onExceptionContext) {

                // The limit is read on each failure. With a limit of 3, failures at times 1 and 2
                // resend with 2 and 3, and a failure at 3 goes to the caller's callback. A limit
                // of 0 or 1 means no resend at all.
                int retryTimesWhenSendFailed = 1;

                RocketMQProperties.Producer producerConfig = properties.getProducer();
                if (Objects.nonNull(producerConfig)) {
                    retryTimesWhenSendFailed = producerConfig.getRetryTimesWhenSendAsyncFailed();
                }

                if (times >= retryTimesWhenSendFailed) {
                    if (Objects.nonNull(callback)) {
                        callback.onException(onExceptionContext);
                    }
                } else {
                    asyncSend(message, callback, times + 1);
                }

            }
        });
    }

    /**
     * 发送单向消息
     *
     * @param destination topic
     * @param message     消息
     */
    public void sendOneWay(String destination, Message<?> message) {
        if (Objects.isNull(message) || Objects.isNull(message.getPayload())) {
            log.error("发送单向消息失败，未传递消息。destination:{}, message is null.", destination);
            throw new IllegalArgumentException("message and message.payload cannot be null");
        }

        com.aliyun.openservices.ons.api.Message rocketMsg = RocketMQUtil.convertToRocketMessage(destination, message);
        // Returns nothing and is not retried, unlike the other two modes.
        producer.sendOneway(rocketMsg);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(properties, "properties is null!");
        Assert.notNull(producer, "producer is null!");
        // The producer is started here, so sends are valid only after Spring has initialized this
        // bean.
        producer.start();
    }

    @Override
    protected void doSend(String destination, Message message) {
        // A failed send surfaces as the MessagingException that syncSend throws once its attempts
        // run out.
        SendResult result = syncSend(destination, message);
        if (log.isDebugEnabled()) {
            log.debug("发送消息成功。destination:{},result:{}", destination, result);
        }
    }

    @Override
    public void destroy() throws Exception {
        // The constructor accepts a null producer, so shutdown is guarded here.
        if (Objects.nonNull(producer)) {
            producer.shutdown();
        }
    }
}
