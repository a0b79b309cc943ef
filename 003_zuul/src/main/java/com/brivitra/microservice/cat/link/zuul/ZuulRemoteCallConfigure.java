package com.brivitra.microservice.cat.link.zuul;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 基于Zuul的Cat过滤器配置
 */
@Configuration
@ComponentScan("com.brivitra.microservice.cat.link.zuul")
public class ZuulRemoteCallConfigure {
}
