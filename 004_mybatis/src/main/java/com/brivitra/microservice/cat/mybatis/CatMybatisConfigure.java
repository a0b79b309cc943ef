/*
 * Spring configuration that component-scans its own package, registering any annotated beans found
 * there.
 */
package com.brivitra.microservice.cat.mybatis;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = "com.brivitra.microservice.cat.mybatis")
public class CatMybatisConfigure {
}
