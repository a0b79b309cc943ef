/*
 * Captures one HTTP request when it is constructed, records the response or error text through
 * setResult, and renders everything as one JSON string through toLog. The constructor reads the
 * method, URI, a request number, the terminal header and the parameters, plus the headers only
 * when debug logging is on and the body only for a POST JSON request. setResult stamps the end
 * time from which getExecTime and getEfficiency are derived. toLog masks phone-like values and
 * then lets fastjson serialize the annotated getters in ordinal order. toLog changes the object's
 * own fields, so a later call sees values already masked or cleared.
 */
package com.brivitra.microservice.config.log.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.ObjectUtils;

/**
 * 访问日志数据
 * @see #toLog 生成用于日志输出的JSON格式的内容
 */
final class AccessLogData {

    /**
     * The debug level of this logger decides whether the constructor captures request headers at
     * all.
     */
    private static final Logger log = LoggerFactory.getLogger(AccessLogData.class);

    @JSONField(ordinal = 10, label = "request")
    private String requestMethod;
    @JSONField(ordinal = 34, label = "request time")
    private Long startTimeMillis;
    @JSONField(ordinal = 35, label = "request time")
    private Long endTimeMillis;
    /**
     * Marked serialize = false, so the request number is left out of the JSON even though it has a
     * getter.
     */
    @JSONField(ordinal = 1, label = "base", serialize = false)
    private String requestNo;
    @JSONField(ordinal = 11, label = "request")
    private String requestUri;
    @JSONField(ordinal = 12, label = "request")
    private String header;
    @JSONField(ordinal = 13, label = "request")
    private String params;
    @JSONField(ordinal = 14, label = "request", serializeUsing = JsonStringSerializer.class)
    private String body;
    @JSONField(ordinal = 15, label = "request")
    private String terminal;
    @JSONField(ordinal = 21, label = "response", serializeUsing = JsonStringSerializer.class)
    private String result;
    /**
     * Matches any key containing "phone" in any letter case, for example "mobilePhone" or
     * "PHONE_NO".
     */
    private final Pattern pattern = Pattern.compile("^(?i).*phone.*$");
    /**
     * Lets toLog mask params only on its first call, so logging the same data for the request and
     * again for the response does not mask twice.
     */
    Boolean isRequest = true;

    /**
     * In non-debug output, results longer than this many characters are replaced by a notice
     * instead of being masked.
     */
    final int MAX_RESULT_LENGTH = 2048;

    /**
     * Sets only the start time; every request field stays null.
     */
    AccessLogData() {
        this.startTimeMillis = System.currentTimeMillis();
    }

    AccessLogData(HttpServletRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null!");
        }
        initRequestMethod(request);

        // Must be set before initRequestNo, which formats this time into a generated request
        // number.
        startTimeMillis = System.currentTimeMillis();

        initRequestNo(request);
        requestUri = request.getRequestURI();
        if (log.isDebugEnabled()) {
            initHeader(request);
        }
        terminal = request.getHeader("terminal");
        // The parameter map (name to value array) becomes JSON only when it has entries; otherwise
        // params stays null and is not masked in toLog.
        if (!CollectionUtils.isEmpty(request.getParameterMap())) {
            params = JSONObject.toJSONString(request.getParameterMap());
        }
        initBody(request);
    }

    /**
     * Until this is called, endTimeMillis is null, so getExecTime returns null and getEfficiency
     * reports "executing".
     */
    void setResult(String result) {
        this.endTimeMillis = System.currentTimeMillis();
        this.result = result;
    }

    @JSONField(ordinal = 32, label = "request time")
    public Long getExecTime() {
        // For example, start 1000 and end 3500 give 2500 ms.
        if (this.endTimeMillis != null && this.endTimeMillis > 0) {
            return this.endTimeMillis - this.startTimeMillis;
        }
        return null;
    }

    @JSONField(ordinal = 31, label = "request time")
    public String getEfficiency() {
        Long execTime = getExecTime();
        if (execTime == null) {
            return "executing";
        } else {
            // Under 2000 ms is fast and 2000 to 5000 inclusive is slow; so 2500 is slow, 5000 is
            // slow, and 5001 is very slow.
            if (execTime < 2000) {
                return "fast";
            } else if (execTime <= 5000) {
                return "slow";
            } else {
                return "very slow";
            }
        }
    }

    private void initRequestMethod(HttpServletRequest request) {
        this.requestMethod = request.getMethod();
    }

    private void initRequestNo (HttpServletRequest request) {
        // Reuses a caller-supplied request-no header; otherwise builds a 14-digit timestamp
        // followed by 20 random letters, 34 characters in all.
        this.requestNo = request.getHeader("request-no");
        if (StringUtils.isBlank(requestNo)) {
            requestNo = new SimpleDateFormat("yyyyMMddHHmmss").format(this.startTimeMillis)
                    + RandomStringUtils.randomAlphabetic(20);
        }
    }

    private void initHeader (HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, String> headerMap = new HashMap<>();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // Only the first value of a repeated header is kept, and each name appears once in the
            // map.
            String headerValue = request.getHeader(headerName);
            headerMap.put(headerName, headerValue);
        }
        this.header = JSON.toJSONString(headerMap);
    }

    private void initBody (HttpServletRequest request) {
        String contentType = request.getContentType();
        // Only POST requests whose content type starts with application/json qualify, for example
        // "application/json;charset=UTF-8"; the method comparison is case-sensitive.
        if (("POST").equals(request.getMethod()) && StringUtils.isNotBlank(contentType)
                && (contentType.startsWith(MimeTypeUtils.APPLICATION_JSON_VALUE))) {
            try {
                int contentLength = request.getContentLength();
                // An unknown length (-1) or an empty body leaves body null.
                if (contentLength <= 0) {
                    return;
                }
                InputStream inputStream = request.getInputStream();
                if (inputStream != null) {
                    // Initial capacity is the body length, capped at 8192 bytes.
                    ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(contentLength, 8192));
                    byte[] buffer = new byte[8192];
                    int remaining = contentLength;
                    // Reads at most contentLength bytes and stops early if the stream ends first.
                    while (remaining > 0) {
                        int readLength = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
                        if (readLength == -1) {
                            break;
                        }
                        output.write(buffer, 0, readLength);
                        remaining -= readLength;
                    }
                    // Falls back to UTF-8 when the request declares no encoding.
                    String charEncoding = request.getCharacterEncoding();
                    if (StringUtils.isBlank(charEncoding)) {
                        charEncoding = "UTF-8";
                    }
                    this.body = output.toString(charEncoding);
                } else {
                    log.warn("请求{}未传递BODY", request.getRequestURI());
                }
            } catch (Exception e) {
                // A read failure is only logged; body stays null and construction goes on.
                log.warn("{}请求获取body信息失败：{}", requestUri, e.getMessage(), e);
            }
        }
    }

    /**
     * 生成用于日志输出的JSON格式的内容
     * @param isDebug 是否为DEBUG模式
     * @return JSON格式的内容
     */
    public String toLog(boolean isDebug){
        // Outside debug mode the header is dropped and the result is either replaced (over 2048
        // characters) or masked; in debug mode the result is kept whole and unmasked.
        if (!isDebug){
            header = null;
            if (result != null){
                if ( result.length() > MAX_RESULT_LENGTH ){
                    result = "返回信息太多，省略，若要查看，请开启DEBUG模式";
                }else{
                    result = hyposensitizate(result);
                }
            }
        }
        // The body is masked in both modes.
        if (this.body != null){
            this.body = hyposensitizate(this.body);
        }

        if (this.params != null && isRequest){
            this.params = hyposensitizate(this.params);
            this.isRequest = false;
        }
        try {
            // Serialization also calls getExecTime and getEfficiency, so the timing fields appear
            // in the output.
            return JSON.toJSONString(this);
        } catch (Exception e) {
            log.error("JSON转换失败：{}", this, e);
            return "错误信息转换失败";
        }
    }

    /**
     * 对JSON中键名含phone的值做脱敏处理，保留前三位和后三位
     */
    private String hyposensitizate(String text){
        // Blank or non-JSON text is returned unchanged.
        if (!isJson(text)){
            return text;
        }

        Map<String, Object> map = (Map<String, Object>)JSON.parseObject(text, Map.class);

        Set<String> keySet = map.keySet();
        // Only top-level keys are checked; nested objects are not searched.
        for(String key: keySet){
            if (!pattern.matcher(key).matches()){
                continue;
            }
            Object value = map.get(key);
            // Array elements are turned into strings and each one longer than five characters is
            // masked the same way.
            if (value instanceof JSONArray){
                String s = JSONObject.toJSONString(value);
                List<String> list = JSONArray.parseArray(s, String.class);
                if (CollectionUtils.isEmpty(list)){
                    continue;
                }
                for (int i = 0; i < list.size(); i++){
                    String phone = list.get(i);
                    if (ObjectUtils.isEmpty(phone) || phone.length() <= 5){
                        continue;
                    }
                    // For example "13812345678" becomes "138*****678".
                    list.set(i, phone.substring(0,3) +"*****" + phone.substring(phone.length() - 3));
                }
                value = JSONArray.parseArray(JSONObject.toJSONString(list));
            }else {
                // Numbers and other non-string values, and strings of five characters or fewer,
                // are left as they are.
                if (!(value instanceof String) || ObjectUtils.isEmpty(value) || ((String) value).length() <= 5){
                    continue;
                }
                value = ((String) value).substring(0,3) +"*****" + ((String) value).substring(((String) value).length() - 3);
            }

            // Replacing the value of an existing key does not change the key set being iterated.
            map.put(key,value);

        }
        // The text is re-serialized from the map, so spacing and key order may differ from the
        // input.
        return JSON.toJSONString(map);
    }

    /**
     * True only when the content parses as a JSON object.
     */
    public boolean isJson(String content) {
        if (StringUtils.isBlank(content)){
            return false;
        }
        try {
            JSONObject.parseObject(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Long getStartTimeMillis() {
        return startTimeMillis;
    }

    public Long getEndTimeMillis() {
        return endTimeMillis;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getHeader() {
        return header;
    }

    public String getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getResult() {
        return result;
    }
}
