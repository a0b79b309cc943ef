package com.brivitra.microservice.cat.link.zuul;

import static com.brivitra.microservice.stub.cat.CatServerStub.find;
import static com.brivitra.microservice.stub.cat.CatServerStub.transaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.brivitra.microservice.stub.cat.CatServerStub;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.spi.MessageTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * The gateway routes /gw/** to its own /echo, which returns the cat-context header it received.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ZuulCatFilterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=18703", "zuul.routes.svc.path=/gw/**", "zuul.routes.svc.url=http://127.0.0.1:18703"})
public class ZuulCatFilterTest {

    @SpringBootApplication
    @EnableZuulProxy
    @EnableCatZuulFilter
    @RestController
    static class App {
        @GetMapping("/echo")
        String echo(@RequestHeader("cat-context") String header) {
            return header;
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void routedRequestCarriesContextAndZuulCatTransactionSucceeds() throws Exception {
        CatServerStub cat = CatServerStub.startForClient("cat-zuul-test");
        // The client sends no header; the returned body is the JSON the gateway put in
        // cat-context, turned back into a CatContext.
        CatContext context = JSON.parseObject(rest.getForObject("/gw/echo", String.class), CatContext.class);
        assertNotNull(context.getProperty(Cat.Context.ROOT));
        assertNotNull(context.getProperty(Cat.Context.PARENT));
        assertNotNull(context.getProperty(Cat.Context.CHILD));
        // The gateway's transaction has type Zuul.Cat and is named by the path the client called,
        // not the routed /echo; it must end with SUCCESS status.
        MessageTree tree = cat.await(transaction("Zuul.Cat", "/gw/echo"), 20000);
        assertEquals(Message.SUCCESS, find(tree.getMessage(), "Zuul.Cat", "/gw/echo").getStatus());
    }
}
