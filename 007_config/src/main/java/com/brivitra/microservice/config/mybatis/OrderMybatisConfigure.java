/*
 * Builds the order database's SqlSessionFactory over the "orderDynamicDataSource" routing bean
 * from the imported OrderDruidConfigure. As in the default setup, setImportMetadata supplies the
 * mapper patterns from @EnableOrderDatabase before the factory bean method runs. Transaction
 * management is switched on alongside.
 */
package com.brivitra.microservice.config.mybatis;

import com.brivitra.microservice.config.EnableOrderDatabase;
import com.brivitra.microservice.config.mybatis.druid.OrderDruidConfigure;
import com.brivitra.microservice.config.mybatis.interceptor.DynamicDataSourceInterceptor;

import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Mybatis 订单配置
 */
@Import(OrderDruidConfigure.class)
@EnableTransactionManagement
@Configuration
public class OrderMybatisConfigure implements ImportAware {

  private static final Logger log = LoggerFactory.getLogger(OrderMybatisConfigure.class);

  private String[] mapperLocationPatterns;


  /**
   * Registers an interceptor bean in the context; the factory below does not receive this
   * instance, because MybatisBeanFactory adds its own new one.
   */
  @Bean
  public DynamicDataSourceInterceptor dynamicDataSourceInterceptor() {
    return new DynamicDataSourceInterceptor();
  }

  /**
   * Named explicitly so it does not take the name "sqlSessionFactory" used by the default
   * configuration's factory.
   */
  @Bean("orderSqlSessionFactory")
  public SqlSessionFactory sqlSessionFactory(@Qualifier("orderDynamicDataSource") DynamicDataSource dataSource)
      throws Exception {
    return MybatisBeanFactory.createSqlSessionFactory(dataSource, mapperLocationPatterns);
  }

  @Override
  public void setImportMetadata(AnnotationMetadata importMetadata) {
    Map<String, Object> attributeMap = importMetadata
        .getAnnotationAttributes(EnableOrderDatabase.class.getName());
    AnnotationAttributes attributes = AnnotationAttributes.fromMap(attributeMap);
    mapperLocationPatterns = attributes.getStringArray("mapperLocationPatterns");
  }

}
