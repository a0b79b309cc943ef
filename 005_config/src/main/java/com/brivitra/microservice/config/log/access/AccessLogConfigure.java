package com.brivitra.microservice.config.log.access;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * access log config
 */
@Import({AccessLogInterceptor.class, AccessLogFilter.class})
@Configuration
public class AccessLogConfigure {

}
