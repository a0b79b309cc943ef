/*
 * Fastjson serializer for String fields that hold JSON text. It writes the text as a nested JSON
 * object rather than as a quoted string, and falls back to the raw string when parsing fails. Any
 * value that is not a String is rejected.
 */
package com.brivitra.microservice.config.log.access;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStringSerializer implements ObjectSerializer {
    private static final Logger log = LoggerFactory.getLogger(JsonStringSerializer.class);

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if(object instanceof String){
            try{
                // For example, the text {"a":1} is written as the object {"a":1} instead of the
                // escaped string "{\"a\":1}".
                serializer.write(JSONObject.parseObject((String) object));
            }catch (Exception e){
                log.warn("{}转换JSON失败，打印原值", object);
                serializer.write(object);
            }
        }else{
            // A null value also fails the instanceof check and lands here.
            throw new IllegalArgumentException("JsonStringSerializer注解了错误的数据类型");
        }
    }
}
