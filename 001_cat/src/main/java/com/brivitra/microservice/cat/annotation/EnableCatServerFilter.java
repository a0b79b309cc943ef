package com.brivitra.microservice.cat.annotation;

import com.brivitra.microservice.cat.link.RemoteCallServerConfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * <p>
 * cat服务端过滤器
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(RemoteCallServerConfigure.class)
@Configuration
public @interface EnableCatServerFilter {
}
