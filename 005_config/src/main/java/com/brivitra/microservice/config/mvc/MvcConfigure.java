/*
 * MVC setup for the microservice: it defines a Jackson ObjectMapper, multipart size limits with a
 * temporary directory under the working directory, and a Hibernate-backed validator bean named
 * "validator". It registers the access log interceptor first, then any interceptors from an
 * optional InterceptorRegistryFactory, and it resolves view names to JSP files under /WEB-INF/.
 */
package com.brivitra.microservice.config.mvc;

import com.brivitra.microservice.config.log.access.AccessLogInterceptor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import javax.servlet.MultipartConfigElement;

import org.hibernate.validator.HibernateValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 微服务下MVC相关配置
 */
public class MvcConfigure extends WebMvcConfigurerAdapter {

    private static final Logger log = LoggerFactory.getLogger(MvcConfigure.class);

    /**
     * Size strings such as "100MB"; the per-file and per-request limits each default as shown when
     * the property is absent.
     */
    @Value("${spring.mvc.request.file.max-size:100MB}")
    private String maxFileSize;

    @Value("${spring.mvc.request.max-size:200MB}")
    private String maxRequestSize;

    /**
     * Defaults to empty, in which case the upload location is the absolute path "/tmp/upload".
     */
    @Value("${user.dir:}")
    private String userDirectory;

    /**
     * Optional; without such a bean only the access log interceptor is registered.
     */
    @Autowired(required = false)
    private InterceptorRegistryFactory interceptorRegistryFactory;

    @Autowired
    private AccessLogInterceptor accessLogInterceptor;


    @Bean
    public ObjectMapper objectMapperFactory(){
        ObjectMapper objectMapper = new ObjectMapper();
        // Null values, empty strings and empty collections are omitted from serialized JSON.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Unknown JSON properties are ignored instead of failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }

    /**
     * 上传相关配置
     */
    @Bean
    public MultipartConfigElement multipartConfigElementFactory(){
        //文件上传的处理，设置临时目录
        MultipartConfigFactory factory = new MultipartConfigFactory();
        // 单个文件最大
        factory.setMaxFileSize(maxFileSize); //KB,MB
        // 设置总上传数据总大小
        factory.setMaxRequestSize(maxRequestSize);
        final String TEMP_FILE_DIRECTORY = "/tmp/upload";
        // For example, a user.dir of "/opt/app" gives "/opt/app/tmp/upload".
        final String location = userDirectory + TEMP_FILE_DIRECTORY;
        File tempFile = new File(location);  // 临时文件目录
        if (!tempFile.exists()) {
            // Creates the directory and any missing parents.
            tempFile.mkdirs();
        }
        factory.setLocation(location);
        return factory.createMultipartConfig();
    }

    @Bean("validator")
    public LocalValidatorFactoryBean validatorFactory(){
        LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
        validator.setProviderClass(HibernateValidator.class);
        return validator;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry){
        // Interceptors run in registration order, so the access log interceptor comes before any
        // custom ones.
        registry.addInterceptor(accessLogInterceptor);
        //增加自定义的拦截器
        if (interceptorRegistryFactory != null) {
            List<HandlerInterceptor> interceptors = interceptorRegistryFactory.getInterceptors();
            if (!CollectionUtils.isEmpty(interceptors)) {
                interceptors.forEach(registry::addInterceptor);
            }
        }
        super.addInterceptors(registry);
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        super.configureViewResolvers(registry);
        // A view name such as "index" resolves to "/WEB-INF/index.jsp".
        registry.jsp("/WEB-INF/", ".jsp");
    }
}
