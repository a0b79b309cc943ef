/*
 * Builds the default SqlSessionFactory over the "dynamicDataSource" routing bean that the imported
 * DefaultDruidConfigure defines. Spring calls setImportMetadata on this class before it invokes
 * the bean method, so the mapper patterns from @EnableDefaultDatabase are already set when the
 * factory is built. Transaction management is switched on alongside.
 */
package com.brivitra.microservice.config.mybatis;

import com.brivitra.microservice.config.EnableDefaultDatabase;
import com.brivitra.microservice.config.mybatis.druid.DefaultDruidConfigure;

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
 * Mybatis 默认配置
 */
@Import(DefaultDruidConfigure.class)
@EnableTransactionManagement
@Configuration
public class DefaultMybatisConfigure implements ImportAware {

  private static final Logger log = LoggerFactory.getLogger(DefaultMybatisConfigure.class);

  private String[] mapperLocationPatterns;


  @Bean
  public SqlSessionFactory sqlSessionFactory(@Qualifier("dynamicDataSource") DynamicDataSource dataSource)
      throws Exception {
    return MybatisBeanFactory.createSqlSessionFactory(dataSource, mapperLocationPatterns);
  }

  @Override
  public void setImportMetadata(AnnotationMetadata importMetadata) {
    Map<String, Object> attributeMap = importMetadata
        .getAnnotationAttributes(EnableDefaultDatabase.class.getName());
    AnnotationAttributes attributes = AnnotationAttributes.fromMap(attributeMap);
    mapperLocationPatterns = attributes.getStringArray("mapperLocationPatterns");
  }

}
