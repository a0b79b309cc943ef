/*
 * Meta-annotation that, placed on a configuration class, imports OrderMybatisConfigure, which
 * reads this annotation's attributes back from the importing class.
 */
package com.brivitra.microservice.config;

import com.brivitra.microservice.config.mybatis.OrderMybatisConfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 订单数据源
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(OrderMybatisConfigure.class)
@Documented
@Configuration
public @interface EnableOrderDatabase {

  /**
   * Spring resource patterns for mapper XML files used by the order session factory; the empty
   * default loads none.
   */
  String[] mapperLocationPatterns() default {};
}
