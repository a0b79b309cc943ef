/*
 * Mutable holder filled by Spring Boot property binding under the prefix a subclass declares,
 * druid.default or druid.order. It holds one master entry and a list of slave entries. Each entry
 * carries a URL, credentials and an optional driver class name.
 */
package com.brivitra.microservice.config.mybatis.druid.property;

import java.util.ArrayList;
import java.util.List;

/**
 * Druid 数据源配置：一个主库，任意个从库
 */
public class DruidProperties {

  /**
   * 主库
   */
  private DataSourceProperties master;

  /**
   * 从库
   */
  private List<DataSourceProperties> slaves = new ArrayList<>();

  /**
   * Null unless some master.* property was bound. In that case DruidDataSourceFactory.createMain
   * returns null.
   */
  public DataSourceProperties getMaster() {
    return master;
  }

  public void setMaster(final DataSourceProperties master) {
    this.master = master;
  }

  /**
   * Starts as an empty list, so iteration needs no null check unless setSlaves was given null.
   * Binding of slaves[0], slaves[1] fills it in index order.
   */
  public List<DataSourceProperties> getSlaves() {
    return slaves;
  }

  public void setSlaves(final List<DataSourceProperties> slaves) {
    this.slaves = slaves;
  }

  /**
   * 单个数据源的连接配置
   */
  public static class DataSourceProperties {

    /**
     * JDBC URL; the tests use H2 in-memory URLs such as jdbc:h2:mem:master;DB_CLOSE_DELAY=-1.
     */
    private String url;

    private String username;

    private String password;

    /**
     * Optional; a blank value leaves the pool's driver class unset.
     */
    private String driverClassName;

    public String getUrl() {
      return url;
    }

    public void setUrl(final String url) {
      this.url = url;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(final String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(final String password) {
      this.password = password;
    }

    public String getDriverClassName() {
      return driverClassName;
    }

    public void setDriverClassName(final String driverClassName) {
      this.driverClassName = driverClassName;
    }
  }
}
