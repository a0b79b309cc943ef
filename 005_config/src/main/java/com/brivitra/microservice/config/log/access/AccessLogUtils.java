/*
 * Static helpers that move an AccessLogData through its lifecycle: init builds it from the
 * request, execBegin logs it as "request", and execEnd or execException store the result and log
 * it as "response" or "exception". Each entry goes through doLog, which writes the op as a
 * bracketed tag at info level. isNeedAccessLog decides from the content type whether a request is
 * logged at all.
 */
package com.brivitra.microservice.config.log.access;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

final class AccessLogUtils {

    public static String OP_REQUEST = "request";
    public static String OP_RESPONSE = "response";
    public static String OP_EXCEPTION = "exception";

    public static AccessLogData init(HttpServletRequest request) {
        return new AccessLogData(request);
    }

    public static void execBegin(Logger log, AccessLogData data) {
        if (data == null) {
            throw new IllegalArgumentException("access log data is null!");
        }
        doLog(log, OP_REQUEST, data);
    }

    public static void execEnd(Logger log, AccessLogData data, String result) {
        if (data == null) {
            throw new IllegalArgumentException("access log data is null!");
        }
        data.setResult(result);
        doLog(log, OP_RESPONSE, data);
    }

    public static void execException(Logger log, AccessLogData data, Throwable throwable) {
        if (data == null) {
            throw new IllegalArgumentException("access log data is null!");
        }
        // The throwable's message also becomes the logged result.
        log.error("执行请求发生错误：{}", throwable.getMessage(), throwable);
        data.setResult(throwable.getMessage());
        doLog(log, OP_EXCEPTION, data);
    }

    /**
     * 判断是否需要记录访问日志
     * @param request 请求
     * @return true - 需要记录；false - 不需要
     */
    public static boolean isNeedAccessLog(HttpServletRequest request) {
        Assert.notNull(request, "request is null!");
        String contentType = request.getContentType();
        // An empty content type (as on a typical GET) or a JSON, form-urlencoded or multipart type
        // needs logging; for example "text/xml" returns false.
        if (StringUtils.isEmpty(contentType)
                || contentType.contains(MediaType.APPLICATION_JSON_VALUE)
                || contentType.contains(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                || contentType.contains(MediaType.MULTIPART_FORM_DATA_VALUE)) {
            return true;
        }
        return false;
    }

    private static void doLog(Logger log, String op, AccessLogData data) {
        if (log == null) {
            throw new IllegalArgumentException("log is null!");
        }
        // Passed to toLog as its debug flag, this is true for request and exception logs and true
        // for responses only when the given logger has debug enabled.
        boolean isPrint = true;
        if (OP_RESPONSE.equals(op)){
            if (!log.isDebugEnabled()){
                //响应数据在非DEBUG模式下省略请求头及过长的返回信息
                isPrint = false;
            }
        }
        String logContent = data.toLog(isPrint);
        log.info("\n【{}】\n{}", op, logContent);
    }

}
