/*
 * Meta-annotation that, placed on a configuration class, imports DefaultMybatisConfigure, which
 * reads this annotation's attributes back from the importing class.
 */
package com.brivitra.microservice.config;

import com.brivitra.microservice.config.mybatis.DefaultMybatisConfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 默认的数据源
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(DefaultMybatisConfigure.class)
@Documented
@Configuration
public @interface EnableDefaultDatabase {

  /**
   * Spring resource patterns for mapper XML files; the empty default builds a session factory with
   * no mapper files.
   */
  String[] mapperLocationPatterns() default {};
}
