/*
 * Registers the server-side filter for the caller's context header as a Spring Boot filter
 * registration bean, so it runs without being declared in the servlet setup.
 */
package com.brivitra.microservice.cat.link;

import com.brivitra.microservice.cat.link.server.RemoteCallServerFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 服务端配置，注册处理客户端调用上下文的过滤器
 * </p>
 */
@Configuration
public class RemoteCallServerConfigure {

    @Bean
    public FilterRegistrationBean<RemoteCallServerFilter> remoteCallServerFilter() {
        FilterRegistrationBean<RemoteCallServerFilter> registration = new FilterRegistrationBean<>(new RemoteCallServerFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }
}
