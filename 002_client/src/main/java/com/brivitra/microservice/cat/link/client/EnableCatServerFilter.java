/*
 * Annotation that, placed on a Spring configuration class, imports RemoteCallServerConfigure into
 * the application context; runtime retention lets Spring read it while building the context.
 */
package com.brivitra.microservice.cat.link.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RemoteCallServerConfigure.class)
@Configuration
public @interface EnableCatServerFilter {
}
