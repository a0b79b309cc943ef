/*
 * Imports the access-log and Jaeger configurations and registers a Feign request interceptor for
 * outgoing calls. The interceptor copies the request number that AccessLog stores in the logging
 * MDC under requestNO into the request-no header.
 */
package com.brivitra.microservice.config.log;

import com.brivitra.microservice.config.log.access.AccessLogConfigure;
import com.brivitra.microservice.config.log.tracer.jaeger.JaegerConfigure;

import feign.RequestInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Import(value = {AccessLogConfigure.class, JaegerConfigure.class})
public class LogConfigure {
    @Bean
    public RequestInterceptor requestNoHeaderInterceptor() {
        return requestTemplate -> {
            ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (sra != null) {
                HttpServletRequest request = sra.getRequest();
                if (request != null) {
                    // The key must match the one AccessLog writes. No header is added off a
                    // servlet request thread, or when the MDC value is missing or blank.
                    String requestNo = MDC.get("requestNO");
                    if (!StringUtils.isBlank(requestNo)) {
                        requestTemplate.header("request-no", requestNo);
                    }
                }
            }
        };
    }
}
