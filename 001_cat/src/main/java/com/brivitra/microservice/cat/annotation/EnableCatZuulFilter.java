/*
 * Annotation that, placed on a Spring configuration class, imports ZuulRemoteCallConfigure, whose
 * scan of the zuul package registers ZuulRemoteCallFilter as a bean.
 */
package com.brivitra.microservice.cat.annotation;

import com.brivitra.microservice.cat.link.ZuulRemoteCallConfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Runtime retention lets Spring see the import while parsing the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(ZuulRemoteCallConfigure.class)
@Configuration
public @interface EnableCatZuulFilter {
}
