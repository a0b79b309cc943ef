/*
 * Supplies the OpenTracing Tracer bean as a Jaeger tracer named after spring.application.name, or
 * unknown-service when that property is unset; DefaultConfigureTest checks this name on a finished
 * span.
 */
package com.brivitra.microservice.config.log.tracer.jaeger;

import io.opentracing.Tracer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Jaeger链路追踪配置，服务名取自spring.application.name
 */
@Configuration
public class JaegerConfigure {

    @Bean
    public Tracer jaegerTracer(@Value("${spring.application.name:unknown-service}") String serviceName) {
        return new io.jaegertracing.Configuration(serviceName).getTracer();
    }
}
