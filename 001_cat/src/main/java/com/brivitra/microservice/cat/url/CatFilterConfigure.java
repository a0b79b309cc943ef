/*
 * Registers CAT's servlet filter for every request path; CatFiltersTest shows that each request
 * then reaches CAT as a URL transaction named by its path, such as /echo.
 */
package com.brivitra.microservice.cat.url;

import com.dianping.cat.servlet.CatFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 注册CAT的URL过滤器，记录所有请求
 * </p>
 */
@Configuration
public class CatFilterConfigure {

    @Bean
    public FilterRegistrationBean<CatFilter> catFilter() {
        FilterRegistrationBean<CatFilter> registration = new FilterRegistrationBean<>(new CatFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }
}
