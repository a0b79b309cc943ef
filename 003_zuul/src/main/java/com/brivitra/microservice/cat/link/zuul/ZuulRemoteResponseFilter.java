package com.brivitra.microservice.cat.link.zuul;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.stereotype.Component;

/**
 * zuul响应处理
 *
 */
@Component
public class ZuulRemoteResponseFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return "post";
    }

    @Override
    public int filterOrder() {
        // Order 1000 puts this after lower-ordered post filters, so their work falls within the
        // transaction time.
        return 1000;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        RequestContext context = RequestContext.getCurrentContext();
        // A routing error or a server error from the backend marks the transaction failed; when no
        // post filter runs, the next create on this thread completes it.
        if (null != context.getThrowable()) {
            ZuulCatUtils.exception(context.getThrowable());
        } else if (context.getResponseStatusCode() >= 500) {
            ZuulCatUtils.status(String.valueOf(context.getResponseStatusCode()));
        } else {
            ZuulCatUtils.success();
        }
        return null;
    }

}
