package com.brivitra.microservice.cat;

import static com.brivitra.microservice.stub.cat.CatServerStub.find;
import static com.brivitra.microservice.stub.cat.CatServerStub.transaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.annotation.EnableCatFilter;
import com.brivitra.microservice.cat.annotation.EnableCatServerFilter;
import com.brivitra.microservice.cat.annotation.EnableCatZuulFilter;
import com.brivitra.microservice.cat.link.CatContext;
import com.brivitra.microservice.stub.cat.CatServerStub;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.spi.MessageTree;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * One application that is both the Zuul gateway and the service it routes /gw/** to.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = CatFiltersTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"server.port=18701", "zuul.routes.svc.path=/gw/**", "zuul.routes.svc.url=http://127.0.0.1:18701"})
public class CatFiltersTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableCatFilter
    @EnableCatServerFilter
    @EnableZuulProxy
    @EnableCatZuulFilter
    @RestController
    static class App {
        @GetMapping("/echo")
        String echo(@RequestHeader(value = "cat-context", required = false) String header) {
            return String.valueOf(header);
        }
    }

    // Shared by all tests and started once in startCat, before any test sends a request.
    private static CatServerStub cat;

    @Autowired
    private TestRestTemplate rest;

    @BeforeClass
    public static void startCat() throws Exception {
        cat = CatServerStub.startForClient("cat-filters-test");
    }

    // Sends a GET with cat-context set to the given raw text, which need not be valid JSON, and
    // returns the response body.
    private String get(String path, String catContext) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("cat-context", catContext);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    public void catFilterRecordsUrlTransaction() throws Exception {
        // No cat-context header is sent, so only the URL transaction named after the path is
        // awaited.
        rest.getForObject("/echo", String.class);
        cat.await(transaction("URL", "/echo"), 20000);
    }

    @Test
    public void serverFilterJoinsCallersTrace() throws Exception {
        CatContext context = new CatContext();
        // Three fresh ids act as root, parent and child; the tree recorded for this request must
        // use the child id as its own message id and carry the other two as root and parent.
        String[] ids = {Cat.createMessageId(), Cat.createMessageId(), Cat.createMessageId()};
        context.addProperty(Cat.Context.ROOT, ids[0]);
        context.addProperty(Cat.Context.PARENT, ids[1]);
        context.addProperty(Cat.Context.CHILD, ids[2]);
        String header = JSON.toJSONString(context);
        // The echoed header equals what was sent, so the filters pass the header through to the
        // controller unchanged.
        assertEquals(header, get("/echo", header));
        MessageTree tree = cat.await(t -> ids[2].equals(t.getMessageId()), 20000);
        assertEquals(ids[0], tree.getRootMessageId());
        assertEquals(ids[1], tree.getParentMessageId());
        assertNotNull(find(tree.getMessage(), "Service", "/echo"));

        // A malformed header, or no header at all, still reaches the controller as-is instead of
        // failing the request.
        assertEquals("{bad json", get("/echo", "{bad json"));
        assertEquals("null", rest.getForObject("/echo", String.class));
    }

    @Test
    public void zuulFilterAddsContextHeaderAndCallTransaction() throws Exception {
        // No header is sent here; the body is the header the Zuul route added on its way to /echo,
        // parsed back into a CatContext whose three ids must all be set.
        CatContext context = JSON.parseObject(rest.getForObject("/gw/echo", String.class), CatContext.class);
        assertNotNull(context.getProperty(Cat.Context.ROOT));
        assertNotNull(context.getProperty(Cat.Context.PARENT));
        assertNotNull(context.getProperty(Cat.Context.CHILD));
        // The gateway records a Call transaction named by the path the client called, /gw/echo,
        // and it must end with SUCCESS status.
        MessageTree tree = cat.await(transaction("Call", "/gw/echo"), 20000);
        assertEquals(Message.SUCCESS, find(tree.getMessage(), "Call", "/gw/echo").getStatus());
    }
}
