/*
 * Holds the header name linking Zuul and server-side tracing filters.
 */
package com.brivitra.microservice.cat.link;

/**
 * <p>
 * 一些通用常量
 * </p>
 */
public final class Constants {

    public static final String HEADER_NAME = "cat-context";


}
