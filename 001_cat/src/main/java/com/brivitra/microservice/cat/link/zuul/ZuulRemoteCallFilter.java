/*
 * Runs on every request Zuul routes: it opens a CAT Call transaction named by the request URI,
 * lets CAT fill a new CatContext, and forwards that context as JSON in the Constants.HEADER_NAME
 * header, which the server-side filter parses to link the downstream trace.
 */
package com.brivitra.microservice.cat.link.zuul;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.brivitra.microservice.cat.link.Constants;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.stereotype.Component;

/**
 * <p>
 * 做链路追踪的过滤器, Zuul过滤器是给客户端使用，用于生成客户端的调用上下文
 * </p>
 * @see com.brivitra.microservice.cat.link.server.RemoteCallServerFilter
 */
@Component
public class ZuulRemoteCallFilter extends ZuulFilter {

    @Override
    public String filterType() {
        // A pre filter runs before routing, so the header is in place when the proxied request is
        // sent.
        return "pre";
    }

    @Override
    public int filterOrder() {
        return 10;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {

        RequestContext context = RequestContext.getCurrentContext();


        Transaction transaction = Cat.newTransaction("Call", context.getRequest().getRequestURI());
        try {
            CatContext catContext = new CatContext();
            // Must come before serialization, since this call fills the context that the header
            // carries.
            Cat.logRemoteCallClient(catContext);
            // 将catContext设置到请求的Head中
            context.addZuulRequestHeader(Constants.HEADER_NAME, JSON.toJSONString(catContext));
            transaction.setStatus(Message.SUCCESS);
        } catch (Exception e) {
            Cat.logError(e);
            transaction.setStatus(e);
        } finally {
            transaction.complete();
        }

        return null;
    }
}
