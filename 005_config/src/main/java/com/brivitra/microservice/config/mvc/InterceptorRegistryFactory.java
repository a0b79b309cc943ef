/*
 * Contract for implementations that supply a list of Spring MVC handler interceptors.
 */
package com.brivitra.microservice.config.mvc;

import java.util.List;

import org.springframework.web.servlet.HandlerInterceptor;

public interface InterceptorRegistryFactory {
    List<HandlerInterceptor> getInterceptors();
}
