/*
 * Holds the settings bound from rocketmq.*, such as rocketmq.name-server, rocketmq.access-key and
 * rocketmq.secret-key in the tests. It also holds a nested producer block bound from
 * rocketmq.producer.* for the send timeout and attempt counts. The producer settings all have
 * defaults, so only the connection fields must be set. Without these properties the
 * auto-configuration creates no producer, template or listener container, as RocketMQTest checks.
 */
package com.brivitra.microservice.rocketmq.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * Description:RocketMQ配置 rocketmq.*
 * </p>
 */
@ConfigurationProperties(prefix = "rocketmq")
public class RocketMQProperties {

    /**
     * name server地址，如 127.0.0.1:9876
     */
    private String nameServer;

    /**
     * The access and secret keys reach the ONS client as the AccessKey and SecretKey entries of
     * its Properties. The test also passes these entries to ONSFactory.
     */
    private String accessKey;

    private String secretKey;

    /**
     * Starts as a new instance, so getProducer never returns null unless setProducer is given
     * null.
     */
    private Producer producer = new Producer();

    public String getNameServer() {
        return nameServer;
    }

    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Producer getProducer() {
        return producer;
    }

    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    public static class Producer {

        /**
         * 发送超时时间，毫秒；以字符串交给ONS客户端的Properties
         */
        private String sendMessageTimeout = "3000";

        /**
         * 同步发送的尝试次数
         */
        private int retryTimesWhenSendFailed = 2;

        /**
         * 异步发送的尝试次数
         */
        private int retryTimesWhenSendAsyncFailed = 2;

        /**
         * Kept as a String, with a default of 3000 milliseconds, because the ONS client takes
         * every setting as a Properties value.
         */
        public String getSendMessageTimeout() {
            return sendMessageTimeout;
        }

        public void setSendMessageTimeout(String sendMessageTimeout) {
            this.sendMessageTimeout = sendMessageTimeout;
        }

        /**
         * Counts attempts, not extra tries: in the tests a value of 3 yields exactly three send
         * calls for one syncSend to an unreachable broker.
         */
        public int getRetryTimesWhenSendFailed() {
            return retryTimesWhenSendFailed;
        }

        public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
            this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
        }

        /**
         * Likewise, a value of 3 yields three more send calls for one failed asyncSend, six in the
         * test once the sync case's three are added.
         */
        public int getRetryTimesWhenSendAsyncFailed() {
            return retryTimesWhenSendAsyncFailed;
        }

        public void setRetryTimesWhenSendAsyncFailed(int retryTimesWhenSendAsyncFailed) {
            this.retryTimesWhenSendAsyncFailed = retryTimesWhenSendAsyncFailed;
        }
    }
}
