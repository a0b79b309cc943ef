/*
 * Annotation that, placed on a Spring configuration class, imports CatFilterConfigure into the
 * application context.
 */
package com.brivitra.microservice.cat.annotation;

import com.brivitra.microservice.cat.url.CatFilterConfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Runtime retention lets Spring read the import while processing the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(CatFilterConfigure.class)
@Configuration
public @interface EnableCatFilter {

}
