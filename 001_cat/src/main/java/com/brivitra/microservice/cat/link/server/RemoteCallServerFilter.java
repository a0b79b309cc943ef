package com.brivitra.microservice.cat.link.server;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.brivitra.microservice.cat.link.Constants;
import com.dianping.cat.Cat;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * 处理客户端调用过来的上下文
 * </p>
 * @see com.brivitra.microservice.cat.link.zuul.ZuulRemoteCallFilter
 */
public class RemoteCallServerFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        try {

            HttpServletRequest request = (HttpServletRequest) servletRequest;

            String catContextStr = request.getHeader(Constants.HEADER_NAME);
            CatContext catContext = null;
            // A missing header gives a null context, and unparsable JSON is only printed, so the
            // request continues without linking to a caller.
            try {
                catContext = JSON.parseObject(catContextStr, CatContext.class);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Only link this server call to the remote caller when the header parsed to a context.
            if (catContext != null) {
                Cat.logRemoteCallServer(catContext);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The Service transaction spans the chain, so it times the request and records a
            // failure thrown downstream. Sits in finally so the request always proceeds, even if
            // the context header is missing, malformed or logging throws.
            com.brivitra.microservice.cat.link.client.RemoteCallServerFilter.doFilterInServiceTransaction(servletRequest, servletResponse, filterChain);
        }
    }

    @Override
    public void destroy() {

    }
}
