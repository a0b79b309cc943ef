/*
 * Holds CAT trace ids as string key-value pairs in a map; fastjson writes it out through
 * getProperties and rebuilds it through setProperties, as the tests do when building and reading
 * the cat-context header.
 */
package com.brivitra.microservice.cat.link;

import com.dianping.cat.Cat;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * CAT调用链路上下文，序列化为JSON后通过请求头在网关与服务之间传递
 * </p>
 */
public class CatContext implements Cat.Context {

    private Map<String, String> properties = new HashMap<>();

    @Override
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
