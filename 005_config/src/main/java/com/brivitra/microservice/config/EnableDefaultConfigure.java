/*
 * Annotation that makes DefaultConfigurationSelector import logging, MVC and, unless type is
 * NON_REDIS, Redis cluster configuration; runtime retention lets the selector read its attributes.
 */
package com.brivitra.microservice.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import(DefaultConfigurationSelector.class)
@Configuration
public @interface EnableDefaultConfigure {
	
	ConfigureTypeEnum type() default ConfigureTypeEnum.ALL;

}
