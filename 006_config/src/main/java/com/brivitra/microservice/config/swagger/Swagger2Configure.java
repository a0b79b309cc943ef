/*
 * Builds the Springfox Swagger 2 Docket bean that lists only the request handlers found under one
 * base package. Spring hands the importing class's metadata to setImportMetadata when this
 * configuration is brought in through @EnableApiDoc. That call stores apiBasePackage, and
 * createRestApi then reads the stored field. So the callback has to run before the Docket bean is
 * built.
 */
package com.brivitra.microservice.config.swagger;

import com.brivitra.microservice.config.EnableApiDoc;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Swagger2 配置：文档只包含 @EnableApiDoc 指定包中的接口，访问路径 /v2/api-docs
 */
@Configuration
@EnableSwagger2
public class Swagger2Configure implements ImportAware {

    /**
     * 要扫描的包，取自导入本配置的 @EnableApiDoc
     */
    private String apiBasePackage;

    @Bean
    public Docket createRestApi() {
        // Every path is accepted, so the package filter alone decides which controllers appear.
        // Handlers in other packages, such as Boot's own error controller, are left out.
        return new Docket(DocumentationType.SWAGGER_2)
                .select()
                .apis(RequestHandlerSelectors.basePackage(apiBasePackage))
                .paths(PathSelectors.any())
                .build();
    }

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // Reads the attributes of @EnableApiDoc as declared on the importing class. fromMap wraps
        // the raw map so that getString can fetch the package name by attribute name.
        Map<String, Object> attributeMap = importMetadata.getAnnotationAttributes(EnableApiDoc.class.getName());
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(attributeMap);
        apiBasePackage = attributes.getString("apiBasePackage");
    }
}
