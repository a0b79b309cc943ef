package com.brivitra.microservice.cat.link.zuul;

import com.netflix.zuul.ZuulFilter;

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
        // Only success is recorded; the transaction stays open when no post filter runs.
        ZuulCatUtils.success();
        return null;
    }

}
