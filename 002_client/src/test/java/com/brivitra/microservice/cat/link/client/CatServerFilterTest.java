/*
 * Starts an app on a random port with only the server filter enabled. It checks that a request
 * carrying a cat-context header is recorded by a CAT server stub as part of the caller's trace.
 * The stub is started inside the test, before any request is sent.
 */
package com.brivitra.microservice.cat.link.client;

import static com.brivitra.microservice.stub.cat.CatServerStub.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.cat.link.CatContext;
import com.brivitra.microservice.stub.cat.CatServerStub;
import com.dianping.cat.Cat;
import com.dianping.cat.message.spi.MessageTree;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = CatServerFilterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class CatServerFilterTest {

    @SpringBootApplication
    @EnableCatServerFilter
    @RestController
    static class App {
        @GetMapping("/hello")
        String hello() {
            return "hello";
        }
    }

    @Autowired
    private TestRestTemplate rest;

    /**
     * Sets cat-context to the given raw text, valid JSON or not, and returns the body of GET
     * /hello.
     */
    private String get(String catContext) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("cat-context", catContext);
        return rest.exchange("/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    public void serverFilterJoinsCallersTrace() throws Exception {
        CatServerStub cat = CatServerStub.startForClient("cat-client-test");
        CatContext context = new CatContext();
        // Root, parent and child ids are fresh. The stub must receive a tree whose own id is the
        // child id and whose root and parent ids are the other two, and the tree must hold a
        // Service transaction for /hello.
        String[] ids = {Cat.createMessageId(), Cat.createMessageId(), Cat.createMessageId()};
        context.addProperty(Cat.Context.ROOT, ids[0]);
        context.addProperty(Cat.Context.PARENT, ids[1]);
        context.addProperty(Cat.Context.CHILD, ids[2]);
        assertEquals("hello", get(JSON.toJSONString(context)));
        MessageTree tree = cat.await(t -> ids[2].equals(t.getMessageId()), 20000);
        assertEquals(ids[0], tree.getRootMessageId());
        assertEquals(ids[1], tree.getParentMessageId());
        assertNotNull(find(tree.getMessage(), "Service", "/hello"));

        // Malformed JSON in the header, and a request without the header, both still get the
        // normal response.
        assertEquals("hello", get("{bad json"));
        assertEquals("hello", rest.getForObject("/hello", String.class));
    }
}
