package com.brivitra.microservice.cat.link;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * 客户端配置文件Zuul，用于生成客户端调用上下文，添加到请求头
 * </p>
 */
@ComponentScan(value = "com.brivitra.microservice.cat.link.zuul")
@Configuration
public class ZuulRemoteCallConfigure {
}
