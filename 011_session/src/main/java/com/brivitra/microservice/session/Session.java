/*
 * Holds one session's id, attributes and timing; the filter stamps the access time on each lookup,
 * and isExpired compares that time with the inactivity limit.
 */
package com.brivitra.microservice.session;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话：id、属性、创建与最后访问时间、最大不活动间隔（秒）
 */
public class Session {

    private final String id;

    /**
     * A concurrent map because parallel requests can share one session; it accepts no null values,
     * which is why setAttribute turns a null into a removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private final long creationTime = System.currentTimeMillis();

    private long lastAccessedTime = creationTime;

    /**
     * Seconds; 1800 is 30 minutes.
     */
    private int maxInactiveInterval = 1800;

    public Session(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Set<String> getAttributeNames() {
        return attributes.keySet();
    }

    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int maxInactiveInterval) {
        this.maxInactiveInterval = maxInactiveInterval;
    }

    /**
     * 最大不活动间隔小于等于0时永不过期
     */
    public boolean isExpired() {
        // The 1000L keeps the product in long: 1800 gives 1,800,000 ms, while an int product would
        // overflow for intervals above 2,147,483 seconds.
        return maxInactiveInterval > 0 && System.currentTimeMillis() - lastAccessedTime > maxInactiveInterval * 1000L;
    }
}
