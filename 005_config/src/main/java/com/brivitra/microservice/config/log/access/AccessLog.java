/*
 * Spring aspect that wraps controller methods and writes access-log entries at the start and end
 * of each call made on a servlet request thread, plus one when an exception is thrown. It stores
 * the request number in the MDC under requestNO for LogConfigure's Feign interceptor, then clears
 * the MDC.
 */
package com.brivitra.microservice.config.log.access;

import com.alibaba.fastjson.JSON;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class AccessLog {

    private static final Logger log = LoggerFactory.getLogger("ACCESS");

    /**
     * Wraps every method of classes whose names end in Controller under com.brivitra, logging
     * request and response.
     */
    @Around( "execution(* com.brivitra..*Controller.*(..))" )
    public Object doAround( ProceedingJoinPoint proceedingJoinPoint ) throws Throwable {
        // Logging turns off when there are no request attributes or no request; the controller
        // still runs, but no entries are written and the MDC is left untouched.
        boolean enableLog = true;
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = null;
        if (servletRequestAttributes == null) {
            enableLog = false;
        } else {
            request = servletRequestAttributes.getRequest();
        }
        Object result = null;
        AccessLogData data = null;
        try {
            if(request == null){
                enableLog = false;
            }else{
                data = AccessLogUtils.init(request);
                AccessLogUtils.execBegin(log, data);
                MDC.put("requestNO", data.getRequestNo());
            }
            result = proceedingJoinPoint.proceed();
        } catch (Exception e) {
            log.error("执行请求发生错误：{}", e.getMessage(), e);
            if (enableLog) {
                // Logs the exception entry with the controller's exception, then the finally block
                // also writes the response entry.
                AccessLogUtils.execException(log, data, e);
            }
            // The original exception is rethrown unchanged. Errors are not caught, so they skip
            // the exception entry but still get the end entry.
            throw e;
        } finally {
            if (enableLog) {
                // A null result, including one from a void method, is logged as null; anything
                // else is serialized to JSON by fastjson.
                AccessLogUtils.execEnd(log, data, result == null ? null : JSON.toJSONString(result));
                MDC.clear();
            }
        }
        return result;
    }

}
