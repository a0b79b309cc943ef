/*
 * Spring Boot auto-configuration that applies only when the ONS client's Admin class is on the
 * classpath and rocketmq.name-server, access-key and secret-key are all set. It binds
 * RocketMQProperties and imports the listener container setup. It also defines an unstarted ONS
 * Producer and a RocketMQTemplate that wraps it. The template starts the producer in
 * afterPropertiesSet and shuts it down in destroy.
 */
package com.brivitra.microservice.rocketmq.autoconfigure;

import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.brivitra.microservice.rocketmq.core.RocketMQTemplate;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.Assert;

/**
 * <p>
 * Description:RocketMQ自动配置类
 * </p>
 */
@Configuration
@EnableConfigurationProperties(RocketMQProperties.class)
@ConditionalOnClass(Admin.class)
@ConditionalOnProperty(prefix = "rocketmq", value = {"name-server", "access-key", "secret-key"})
@Import({ListenerContainerConfiguration.class})
public class RocketMQAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RocketMQAutoConfiguration.class);

    /**
     * 创建producer
     *
     * @param rocketMQProperties 配置
     * @return 返回 producer
     * @see Producer
     */
    @Bean
    @ConditionalOnProperty(prefix = "rocketmq", value = {"name-server", "access-key", "secret-key"})
    public Producer producerFactory(RocketMQProperties rocketMQProperties) {
        // The class-level condition only checks that the keys exist and are not false, so hasText
        // is what rejects blank values here.
        String accessKey = rocketMQProperties.getAccessKey();
        String secretKey = rocketMQProperties.getSecretKey();
        String nameServer = rocketMQProperties.getNameServer();
        Assert.hasText(accessKey, "[rocketmq.access-key] must not be null");
        Assert.hasText(secretKey, "[rocketmq.secret-key] must not be null");
        Assert.hasText(nameServer, "[rocketmq.name-server] must not be null");

        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, rocketMQProperties.getAccessKey());
        properties.put(PropertyKeyConst.SecretKey, rocketMQProperties.getSecretKey());
        // The send timeout comes from the nested producer settings; the credentials and name
        // server address are passed through unchanged.
        properties.put(PropertyKeyConst.SendMsgTimeoutMillis, rocketMQProperties.getProducer().getSendMessageTimeout());
        properties.put(PropertyKeyConst.NAMESRV_ADDR, rocketMQProperties.getNameServer());
        // The producer is returned without being started; RocketMQTemplate starts it.
        return ONSFactory.createProducer(properties);
    }

    /**
     * 创建 RocketMQ 模板
     *
     * @param producer           生产者
     * @param rocketMQProperties 配置
     * @return 返回RocketMQ模板对象
     * @see RocketMQTemplate
     */
    @Bean(destroyMethod = "destroy")
    @ConditionalOnBean(Producer.class)
    @ConditionalOnMissingBean(RocketMQTemplate.class)
    public RocketMQTemplate rocketMQTemplateFactory(Producer producer, RocketMQProperties rocketMQProperties) {
        // ConditionalOnMissingBean lets an application supply its own template, in which case this
        // method is skipped.
        return new RocketMQTemplate(producer, rocketMQProperties);
    }

}
