/*
 * Type-level annotation that pulls MicroserviceHttpSessionConfiguration into the Spring context of
 * the class it marks, through @Import; the annotation itself is also meta-annotated as
 * @Configuration.
 */
package com.brivitra.microservice.session.config.web.http.annonation;

import com.brivitra.microservice.session.config.web.http.MicroserviceHttpSessionConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Runtime retention lets Spring read the annotation reflectively when the context starts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(MicroserviceHttpSessionConfiguration.class)
@Configuration
public @interface EnableMicroserviceHttpSession {

}
