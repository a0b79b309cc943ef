package com.brivitra.microservice.config;

import com.brivitra.microservice.config.swagger.Swagger2Configure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 通过注解@EnableApiDoc启用Swagger2Configure配置类（公共API文档）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({Swagger2Configure.class})
@Configuration
public @interface EnableApiDoc {

    /**
     * 要扫描的包
     */
    String apiBasePackage() default "";
}
