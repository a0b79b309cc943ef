/*
 * Logs the start and end of each Spring MVC request that AccessLogUtils selects. preHandle builds
 * an AccessLogData, puts its request number into the MDC, stores the data in a ThreadLocal and
 * logs the start. afterCompletion on the same thread reads that data back and logs any handler
 * exception. It then logs the end, using the response result only when the response is the
 * filter's wrapper. Both steps run through doNonException, so a failure while logging is recorded
 * as a warning instead of reaching the request.
 */
package com.brivitra.microservice.config.log.access;

import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 统一日志拦截器
 */
@Component
public class AccessLogInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(AccessLogInterceptor.class);

    /**
     * Shared by all requests, since the component is a singleton bean, but each thread sees only
     * its own value.
     */
    private ThreadLocal<AccessLogData> accessLogDataThreadLocal = new ThreadLocal<>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        doNonException(aVoid -> {
            if(request != null){
                if(AccessLogUtils.isNeedAccessLog(request)){
                    AccessLogData data = AccessLogUtils.init(request);
                    MDC.put("requestNO", data.getRequestNo());
                    accessLogDataThreadLocal.set(data);
                    AccessLogUtils.execBegin(log, data);
                }else{
                    // Clearing here keeps afterCompletion from reusing data left by an earlier
                    // request on a pooled thread.
                    accessLogDataThreadLocal.set(null);
                }
            }else{
                accessLogDataThreadLocal.set(null);
                log.error("request is null!!!");
            }
        }, null, null);
        // Returning true in every case means access logging never stops the request from being
        // handled.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Read outside the lambdas so the error handler below can also use it.
        AccessLogData data = accessLogDataThreadLocal.get();
        doNonException(aDo -> {
            if(data != null){
                if(ex != null){
                    AccessLogUtils.execException(log, data, ex);
                }
                if(response instanceof AccessLogHttpServletResponseWrapper){
                    AccessLogUtils.execEnd(log, data, ((AccessLogHttpServletResponseWrapper)response).getResult());
                }else{
                    log.warn("未能获取响应结果[url={}]", data.getRequestUri());
                    AccessLogUtils.execEnd(log, data, "未能获取响应结果");
                }
            }
        }, e -> {
            AccessLogUtils.execException(log, data, e);
        }, aFinal -> {
            // Done in the finally step so the ThreadLocal and MDC are emptied even if logging
            // failed.
            accessLogDataThreadLocal.remove();
            MDC.clear();
        });
    }

    /**
     * Runs doConsumer. Any Exception from it goes to doException and is then logged as a warning.
     * finalConsumer runs in every case. A null consumer is simply skipped, and the Void arguments
     * are always null.
     */
    private void doNonException(Consumer<Void> doConsumer, Consumer<Exception> doException, Consumer<Void> finalConsumer){
        try{
            if(doConsumer != null){
                doConsumer.accept(null);
            }
        }catch(Exception e){
            if(doException != null){
                doException.accept(e);
            }
            log.warn("记录访问日志出现异常：{}", e.getMessage(), e);
        } finally {
            if(finalConsumer != null){
                finalConsumer.accept(null);
            }
        }
    }
}
