/*
 * Builds the servlet filter that backs HttpSession with a SessionRepository and registers it early
 * in the filter chain. It uses the application's repository, id resolver and multiplexer beans
 * when they exist.
 */
package com.brivitra.microservice.session.config.web.http;

import com.brivitra.microservice.session.MapSessionRepository;
import com.brivitra.microservice.session.SessionRepository;
import com.brivitra.microservice.session.web.http.CookieHttpSessionIdResolver;
import com.brivitra.microservice.session.web.http.HttpSessionIdResolver;
import com.brivitra.microservice.session.web.http.SessionRepositoryFilter;
import com.brivitra.microservice.session.web.http.multiplex.SingleTerminalMultiplexer;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

/**
 * 注册会话过滤器；应用未提供SessionRepository或HttpSessionIdResolver时使用内存仓库与Cookie
 */
@Configuration
public class MicroserviceHttpSessionConfiguration {

    @Bean
    public FilterRegistrationBean<SessionRepositoryFilter<?>> sessionRepositoryFilter(
            ObjectProvider<SessionRepository<?>> sessionRepository, ObjectProvider<HttpSessionIdResolver> httpSessionIdResolver,
            ObjectProvider<SingleTerminalMultiplexer> multiplexer) {
        // getIfAvailable returns the bean if one exists and otherwise the supplier's new instance;
        // the multiplexer has no fallback and is passed as null, which the filter treats as an
        // empty attribute suffix.
        SessionRepositoryFilter<?> filter = new SessionRepositoryFilter<>(sessionRepository.getIfAvailable(MapSessionRepository::new),
                httpSessionIdResolver.getIfAvailable(CookieHttpSessionIdResolver::new), multiplexer.getIfAvailable());
        FilterRegistrationBean<SessionRepositoryFilter<?>> registration = new FilterRegistrationBean<>(filter);
        // A lower order runs earlier, so requests are wrapped before filters with larger order
        // values can call getSession.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 50);
        return registration;
    }
}
