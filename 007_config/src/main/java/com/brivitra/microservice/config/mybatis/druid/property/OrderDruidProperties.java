package com.brivitra.microservice.config.mybatis.druid.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 订单数据源配置 druid.order.*
 */
@ConfigurationProperties(prefix = "druid.order")
public class OrderDruidProperties extends DruidProperties {
}
