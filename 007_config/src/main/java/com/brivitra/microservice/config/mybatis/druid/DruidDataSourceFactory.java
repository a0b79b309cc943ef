/*
 * Turns DruidProperties into Druid pools: at most one master, plus one pool per configured slave
 * in list order. Each pool gets url, username and password. It gets a driver class name only when
 * one has text. Every other pool setting keeps Druid's defaults.
 */
package com.brivitra.microservice.config.mybatis.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.brivitra.microservice.config.mybatis.druid.property.DruidProperties;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.util.StringUtils;

/**
 * 根据配置创建 Druid 数据源
 */
public final class DruidDataSourceFactory {

  /**
   * 主库，未配置时为null
   */
  public static DataSource createMain(DruidProperties properties) {
    // A missing master section gives null rather than an exception. Rejecting that case is left to
    // the caller.
    return properties.getMaster() == null ? null : create(properties.getMaster());
  }

  /**
   * 从库，未配置时为空列表
   */
  public static List<DataSource> createSlave(DruidProperties properties) {
    List<DataSource> slaves = new ArrayList<>();
    // An empty slaves list yields an empty result. A null list would throw here, because the loop
    // dereferences it.
    for (DruidProperties.DataSourceProperties slave : properties.getSlaves()) {
      slaves.add(create(slave));
    }
    return slaves;
  }

  private static DataSource create(DruidProperties.DataSourceProperties properties) {
    DruidDataSource dataSource = new DruidDataSource();
    dataSource.setUrl(properties.getUrl());
    dataSource.setUsername(properties.getUsername());
    dataSource.setPassword(properties.getPassword());
    // hasText treats null, empty and whitespace-only names alike, and in those cases the pool's
    // driver class is left unset.
    if (StringUtils.hasText(properties.getDriverClassName())) {
      dataSource.setDriverClassName(properties.getDriverClassName());
    }
    return dataSource;
  }
}
