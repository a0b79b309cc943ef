/*
 * Defines the default DynamicDataSource bean from the bound DefaultDruidProperties, with
 * DruidDataSourceFactory creating the master and slave pools. The bean is only assembled here; its
 * master check and routing setup happen when Spring calls afterPropertiesSet on it.
 */
package com.brivitra.microservice.config.mybatis.druid;

import com.brivitra.microservice.config.mybatis.DynamicDataSource;
import com.brivitra.microservice.config.mybatis.druid.property.DefaultDruidProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Druid 默认配置
 */
@Configuration
@EnableConfigurationProperties(DefaultDruidProperties.class)
public class DefaultDruidConfigure {

  private static final Logger log = LoggerFactory.getLogger(DefaultDruidConfigure.class);

  @Autowired
  private DefaultDruidProperties properties;

  /**
   * 动态数据源
   *
   * @return 动态数据源对象
   */
  @Bean
  public DynamicDataSource dynamicDataSource() {
    DynamicDataSource dataSource = new DynamicDataSource();
    dataSource.setMaster(DruidDataSourceFactory.createMain(properties));
    // An empty or null slave list is accepted; reads then route to the master.
    dataSource.setSlaves(DruidDataSourceFactory.createSlave(properties));
    return dataSource;

  }


}
