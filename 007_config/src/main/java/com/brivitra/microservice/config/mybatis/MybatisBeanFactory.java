/*
 * Builds a MyBatis SqlSessionFactory for a given data source and set of mapper location patterns,
 * shared by the default and order configurations. It sets fixed MyBatis settings, resolves every
 * pattern into mapper resources, builds the factory, and then adds a DynamicDataSourceInterceptor
 * to the finished configuration.
 */
package com.brivitra.microservice.config.mybatis;

import com.brivitra.microservice.config.mybatis.interceptor.DynamicDataSourceInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Mybatis 公共的Bean 生成
 */
public final class MybatisBeanFactory {

  private static final Logger log = LoggerFactory.getLogger(MybatisBeanFactory.class);

  public static SqlSessionFactory createSqlSessionFactory(DataSource dataSource,
      String[] mapperLocationPatterns) throws Exception {
    SqlSessionFactoryBean sessionFactoryBean = new SqlSessionFactoryBean();
    //设置数据源
    sessionFactoryBean.setDataSource(dataSource);
    //设置配置
    Configuration configuration = new Configuration();
    configuration.setCacheEnabled(true);
    // MyBatis reads this timeout in seconds.
    configuration.setDefaultStatementTimeout(3000);
    configuration.setMapUnderscoreToCamelCase(true);
    configuration.setUseGeneratedKeys(true);
    sessionFactoryBean.setConfiguration(configuration);
    //设置 mapper 文件
    PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver = new PathMatchingResourcePatternResolver();
    List<Resource> resources = new ArrayList<>(256);
    // Each pattern may match several files; results from all patterns are merged in order, and a
    // pattern matching nothing adds none.
    for (String locationPattern : mapperLocationPatterns) {
      Resource[] tempResources = pathMatchingResourcePatternResolver
          .getResources(locationPattern);
      if (tempResources != null && tempResources.length > 0) {
        resources.addAll(Arrays.asList(tempResources));
      }
    }
    // An empty array is allowed and yields a factory with no mapper XML loaded.
    sessionFactoryBean.setMapperLocations(resources.toArray(new Resource[0]));

    //将动态数据源拦截器添加到配置中
    SqlSessionFactory sqlSessionFactory = sessionFactoryBean.getObject();
    // Added after getObject has built the factory, so it goes on the built configuration rather
    // than through the factory bean's plugin list.
    sqlSessionFactory.getConfiguration().addInterceptor(new DynamicDataSourceInterceptor());
    return sqlSessionFactory;
  }

}
