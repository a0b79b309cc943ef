/*
 * Opens a Cat transaction named by the request URI before routing, then logs the client side of a
 * remote call and passes its context to the backend as a JSON cat-context header.
 * ZuulRemoteResponseFilter later sets that transaction's status and completes it on the same
 * thread.
 */
package com.brivitra.microservice.cat.link.zuul;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.dianping.cat.Cat;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.stereotype.Component;

/**
 * zuul的Cat的RemoteCall过滤器
 *
 */
@Component
public class ZuulRemoteCallFilter extends ZuulFilter {

    @Override
    public String filterType() {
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
        ZuulCatUtils.create(context.getRequest().getRequestURI());
        try {
            // log remote call (for server side)
            CatContext catContext = new CatContext();
            Cat.logRemoteCallClient(catContext);
            context.addZuulRequestHeader("cat-context", JSON.toJSONString(catContext));
        } catch (Exception ex) {
            // A failure is only logged; routing still goes ahead without the header.
            Cat.logError(ex);
        }
        return null;
    }

}
