/*
 * Wraps each HTTP request that AccessLogUtils marks for access logging, together with its
 * response, in the access-log wrapper classes before passing both down the filter chain, so later
 * stages receive the wrappers. Other requests pass through untouched. The filter is mapped to
 * every URL.
 */
package com.brivitra.microservice.config.log.access;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(filterName = "accessLogFilter", urlPatterns = "/*")
public class AccessLogFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // A null request skips the check and goes through unwrapped; any non-null request is cast
        // to HttpServletRequest.
        if(servletRequest != null && AccessLogUtils.isNeedAccessLog((HttpServletRequest) servletRequest)){
            AccessLogHttpServletRequestWrapper requestWrapper = new AccessLogHttpServletRequestWrapper((HttpServletRequest)servletRequest);
            AccessLogHttpServletResponseWrapper responseWrapper = new AccessLogHttpServletResponseWrapper((HttpServletResponse)servletResponse);
            // Passing the wrapped response on lets AccessLogInterceptor.afterCompletion read a
            // result from it when it receives this wrapper.
            filterChain.doFilter(requestWrapper, responseWrapper);
        }else{
            filterChain.doFilter(servletRequest, servletResponse);
        }

    }

    @Override
    public void destroy() {
    }

}
