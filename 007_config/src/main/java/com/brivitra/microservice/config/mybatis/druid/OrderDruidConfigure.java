/*
 * Defines the order database's DynamicDataSource bean from the bound OrderDruidProperties, with
 * DruidDataSourceFactory creating the master and slave pools. The bean is only assembled here; its
 * master check and routing setup happen when Spring calls afterPropertiesSet on it.
 */
package com.brivitra.microservice.config.mybatis.druid;

import com.brivitra.microservice.config.mybatis.DynamicDataSource;
import com.brivitra.microservice.config.mybatis.druid.property.OrderDruidProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Druid 订单配置
 */
@Configuration
@EnableConfigurationProperties(OrderDruidProperties.class)
public class OrderDruidConfigure {

  private static final Logger log = LoggerFactory.getLogger(OrderDruidConfigure.class);

  @Autowired
  private OrderDruidProperties properties;

  /**
   * Explicit name so it does not clash with the default "dynamicDataSource" bean;
   * OrderMybatisConfigure asks for this name by qualifier.
   */
  @Bean("orderDynamicDataSource")
  public DynamicDataSource dynamicDataSource() {
    DynamicDataSource dataSource = new DynamicDataSource();
    dataSource.setMaster(DruidDataSourceFactory.createMain(properties));
    // An empty or null slave list is accepted; reads then route to the master.
    dataSource.setSlaves(DruidDataSourceFactory.createSlave(properties));
    return dataSource;

  }


}
