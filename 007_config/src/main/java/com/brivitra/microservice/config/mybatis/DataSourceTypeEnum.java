/*
 * Routing choices DynamicDataSource reads from each thread's stack.
 */
package com.brivitra.microservice.config.mybatis;

public enum DataSourceTypeEnum {

  READ_ONLY, WRITE;

}
