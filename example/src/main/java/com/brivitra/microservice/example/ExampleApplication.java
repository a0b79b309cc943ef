/*
 * Starts the example service, whose class-level annotations switch on framework features.
 * @MapperScan registers mapper interfaces in this package, such as GreetingMapper, against the
 * sqlSessionFactory bean, so GreetingController can receive one through its constructor.
 */
package com.brivitra.microservice.example;

import com.brivitra.microservice.cat.annotation.EnableCatFilter;
import com.brivitra.microservice.cat.annotation.EnableCatServerFilter;
import com.brivitra.microservice.cat.mybatis.EnableCatMybatis;
import com.brivitra.microservice.config.EnableApiDoc;
import com.brivitra.microservice.config.EnableDefaultConfigure;
import com.brivitra.microservice.config.EnableDefaultDatabase;
import com.brivitra.microservice.session.config.web.http.annonation.EnableMicroserviceHttpSession;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例服务：使用框架各服务端注解
 */
@SpringBootApplication
@EnableDefaultConfigure
@EnableCatFilter
@EnableCatServerFilter
@EnableCatMybatis
@EnableApiDoc(apiBasePackage = "com.brivitra.microservice.example")
@EnableDefaultDatabase(mapperLocationPatterns = "classpath*:mapper/*.xml")
@EnableMicroserviceHttpSession
@MapperScan(basePackages = "com.brivitra.microservice.example", sqlSessionFactoryRef = "sqlSessionFactory")
public class ExampleApplication {

    /**
     * SpringApplication.run builds and starts the application context from this class and its
     * annotations.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
