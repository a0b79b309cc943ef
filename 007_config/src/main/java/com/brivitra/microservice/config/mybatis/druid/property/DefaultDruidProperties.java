package com.brivitra.microservice.config.mybatis.druid.property;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 默认数据源配置 druid.default.*
 */
@ConfigurationProperties(prefix = "druid.default")
public class DefaultDruidProperties extends DruidProperties {
}
