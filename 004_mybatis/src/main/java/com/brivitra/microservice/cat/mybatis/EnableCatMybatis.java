/*
 * Annotation that, put on an application class, imports CatMybatisConfigure so its package scan
 * runs.
 */
package com.brivitra.microservice.cat.mybatis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Runtime retention lets Spring read the meta-annotations when scanning, and TYPE allows use only
 * on classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(CatMybatisConfigure.class)
@Configuration
public @interface EnableCatMybatis {
}
