/*
 * Servlet filter that reads a JSON CAT context from the cat-context request header and, when it
 * parses, registers the request as the server side of a remote CAT call. Parsing or registration
 * failures are only printed or logged and never block the request. The finally block always hands
 * the request to doFilterInServiceTransaction, which runs the rest of the chain inside a CAT
 * Service transaction.
 */
package com.brivitra.microservice.cat.link.client;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCallServerFilter implements Filter {

    private static Logger logger= LoggerFactory.getLogger(RemoteCallServerFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String catContextStr = request.getHeader("cat-context");
            CatContext catContext = null;
            // Malformed JSON is caught here, so catContext stays null and the failure branch below
            // is logged.
            try {
                catContext = JSON.parseObject(catContextStr, CatContext.class);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (catContext != null) {
                logger.info("注册CAT链路成功：{}", catContext);
                Cat.logRemoteCallServer(catContext);
            } else {
                logger.info("注册CAT链路失败");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // The request is always recorded and passed on, whether or not the CAT context was registered
            doFilterInServiceTransaction(servletRequest, servletResponse, filterChain);
        }

    }

    /**
     * 在以请求URI命名的Service事务中执行过滤链：处理成功时状态为SUCCESS，抛出异常时记录该异常
     */
    public static void doFilterInServiceTransaction(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        Transaction transaction= Cat.newTransaction("Service", ((HttpServletRequest) servletRequest).getRequestURI());
        try {
            filterChain.doFilter(servletRequest, servletResponse);
            transaction.setStatus(Message.SUCCESS);
        } catch (IOException | ServletException | RuntimeException e) {
            transaction.setStatus(e);
            throw e;
        } finally {
            // Completing in finally closes the transaction on every path, whether the chain
            // succeeds or throws.
            transaction.complete();
        }
    }

    @Override
    public void destroy() {

    }
}
