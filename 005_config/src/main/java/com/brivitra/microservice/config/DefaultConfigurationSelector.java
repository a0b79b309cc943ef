/*
 * Decides which configuration classes Spring imports for a class annotated with
 * EnableDefaultConfigure, returning them by fully qualified name. Logging and MVC setup are always
 * listed, and the Redis cluster setup is added depending on the annotation's type attribute.
 */
package com.brivitra.microservice.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

/**
 * <p> Description: 默认配置选择器</p>
 */
public class DefaultConfigurationSelector implements ImportSelector {

	/**
	 * These are plain class-name strings, so the selector never loads the classes itself; Spring
	 * resolves them after selectImports returns.
	 */
	private final String LOG_CONFIGURE_CLASS = "com.brivitra.microservice.config.log.LogConfigure";
	private final String MVC_CONFIGURE_CLASS = "com.brivitra.microservice.config.mvc.MvcConfigure";
	private final String REDIS_CONFIGURE_CLASS = "com.brivitra.microservice.config.redis.RedisClusterConfigure";
	
	@Override
	public String[] selectImports(AnnotationMetadata importingClassMetadata) {
		List<String> clazzs = new ArrayList<>();
		clazzs.add(LOG_CONFIGURE_CLASS);
		clazzs.add(MVC_CONFIGURE_CLASS);
		// Reads the annotation on the importing class; when type is not set, the annotation's
		// default makes it ALL.
		Map<String, Object> attributeMap = importingClassMetadata.getAnnotationAttributes(EnableDefaultConfigure.class.getName());
		AnnotationAttributes attributes = AnnotationAttributes.fromMap(attributeMap);
		ConfigureTypeEnum configureType = attributes.getEnum("type");
		// Any type other than NON_REDIS, including a missing value, imports RedisClusterConfigure as
		// well.
		if(configureType != ConfigureTypeEnum.NON_REDIS){
	        clazzs.add(REDIS_CONFIGURE_CLASS);
		}
		return clazzs.toArray(new String[clazzs.size()]);
	}

}
